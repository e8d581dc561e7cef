/*
 * The start: runs the club server stand-in and the app under Robolectric, prints the first screen,
 * then runs the steps of -Dsteps (separated by ';') and prints the screen after each. See the README.
 */
package host;

import android.os.Bundle;

import clubserver.ClubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // Setting -Dlog=true sends Robolectric's captured android.util.Log output to standard out.
        // Without it the log lines are not printed.
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        // The club server is started, and its https routing installed, before the app is started.
        ClubServer server = ClubServer.fromProperties().start();
        // The bundle stays null when -Dextras has no key=value entry. Only the first '=' splits an
        // entry, so "a=b=c" puts key "a" with value "b=c".
        Bundle extras = null;
        for (String extra : System.getProperty("extras", "").split(";")) {
            if (extra.contains("=")) {
                extras = extras == null ? new Bundle() : extras;
                extras.putString(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        AppHost app = AppHost.start(extras);
        System.out.println(app.screen());
        // Empty entries, such as those from a trailing ';' or from a missing -Dsteps, are skipped
        // without printing a screen.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.isBlank()) {
                System.out.println("> " + step.trim());
                // "server down" is the one step the host handles itself. It stops the club server,
                // so the steps after it run without one. All other steps go to the app untrimmed.
                if (step.trim().equals("server down")) {
                    server.stop();
                } else {
                    app.step(step);
                }
                System.out.println(app.screen());
            }
        }
        server.stop();
    }
}
