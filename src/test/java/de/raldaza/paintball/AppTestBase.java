/*
 * Gives each test a running club server and a fresh AppHost. start builds the server with two
 * places and two valid codes, then starts the app, and run drives its screens through host steps.
 * After each test the server is stopped, so the next test starts its own.
 */
package de.raldaza.paintball;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import clubserver.ClubServer;

import host.AppHost;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the club server stand-in and the app; the tests run the jobs through the host. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ClubServer server;
    protected AppHost app;
    protected final LocalDate tomorrow = LocalDate.now().plusDays(1);

    protected AppHost start(int pointsToRedeem, Bundle extras) throws Exception {
        // A LinkedHashMap keeps Waldfeld before Halle, which is the order the tests expect the
        // places' rows in and the index they pick search results by.
        Map<String, int[]> places = new LinkedHashMap<>();
        places.put("Waldfeld", new int[] { 10, 20 });
        places.put("Halle", new int[] { 12, 22 });
        server = new ClubServer(Set.of("PB1", "PB2"), places, pointsToRedeem).start();
        app = AppHost.start(extras);
        return app;
    }

    /** Runs the steps and returns the screen after the last. */
    protected String run(String... steps) {
        for (String step : steps) {
            app.step(step);
        }
        return app.screen();
    }

    protected static void assertShows(String screen, String... texts) {
        for (String text : texts) {
            assertTrue("\"" + text + "\" not on\n" + screen, screen.contains(text));
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
