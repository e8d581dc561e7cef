/*
 * Tests the info section and web pages. The list of pages comes from the server and is kept in
 * preferences under infoconfig, with its time under infodate; a kept list older than a week is
 * shown and then reloaded. A push payload can open a page at start, links inside pages start mail
 * or view intents, and the gallery shows the server's images.
 */
package de.raldaza.paintball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class InfoTest extends AppTestBase {

    private static final String PAGE = "https://service.example/rest/info/";
    /**
     * The app's default preferences, written directly to set up a kept config and read to check
     * it.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void infoListComesFromTheServerAndOpensItsPages() throws Exception {
        start(10, null);
        String screen = run("menu", "click Info");
        assertShows(screen, "row_txt: Spielfelder\nrow_txt: Preise\nrow_txt: Bonusprogramm\nrow_txt: Öffnungszeiten\n"
                + "row_txt: AGB und Impressum\nrow_txt: Kontakt\nrow_txt: Über die App");
        // The loaded config is stored as text and holds each page's full URL.
        assertTrue(prefs.getString("infoconfig", "").contains(PAGE + "prices.html"));

        // the default font size 16 times text_size_web_mult 12 / 10
        assertShows(run("click Preise"), "web " + PAGE + "prices.html {Accept-Language=de} font 19");
        // a turn of the device keeps the open page, and after back the list
        assertShows(run("rotate"), "web " + PAGE + "prices.html");
        assertShows(run("back"), "row_txt: Kontakt");
        // On the list a turn shows no page, so the page closed by back is not reopened.
        assertFalse(run("rotate").contains("web "));
        assertShows(run("click Über die App"), "web file:///android_asset/de/notes.html");
        // Two backs leave the page and the info list and return to the reservation start screen.
        assertShows(run("back", "back"), "numberPicker1txt: 6");
    }

    @Test
    public void keptConfigIsShownAndRefreshedWhenOlderThanAWeek() throws Exception {
        String old = "{\"locations\":\"" + PAGE + "old.html\"}";
        // Eight days puts the kept config past the week after which it is reloaded.
        long eightDays = 8L * 24 * 60 * 60 * 1000;
        prefs.edit().putString("infoconfig", old).putLong("infodate", System.currentTimeMillis() - eightDays).commit();
        start(10, null);
        // The kept config is used at once, so the stale old.html opens while the reload runs.
        assertShows(run("menu", "click Info", "click Spielfelder"), "web " + PAGE + "old.html");
        app.waitFor(4);
        assertTrue(prefs.getString("infoconfig", "").contains(PAGE + "locations.html"));
        // The reload also stamps infodate, here within the last minute.
        assertTrue(prefs.getLong("infodate", 0) > System.currentTimeMillis() - 60000);

        // a fresh one is not loaded again
        server.stop();
        // Only the config text is put back and infodate stays fresh, so no reload is tried and the
        // stopped server causes no error.
        prefs.edit().putString("infoconfig", old).commit();
        String screen = run("back", "back", "menu", "click Info", "wait 4", "click Spielfelder");
        assertShows(screen, "web " + PAGE + "old.html");
        assertFalse(screen.contains("toast"));
    }

    @Test
    public void pushPayloadOpensItsPageElseTheStartScreen() throws Exception {
        Bundle push = new Bundle();
        // The payload is JSON text in the push extra; its url opens in a WebActivity on top of the
        // start screen.
        push.putString("com.parse.Data", "{\"url\":\"" + PAGE + "contact.html\"}");
        start(10, push);
        assertShows(app.screen(), "web " + PAGE + "contact.html");
        // Back from the page lands on the info list, which has loaded meanwhile.
        assertShows(run("back", "wait 4"), "row_txt: Kontakt");
        assertShows(run("menu"), "row_title: Info");
        // the payload opened its page once; a turn of the device keeps the screen chosen since
        assertShows(run("click Reservierung", "rotate"), "numberPicker1txt: 6");

        for (String payload : new String[] { "no json", "{\"url\":\"ftp://club.example/x\"}" }) {
            push.putString("com.parse.Data", payload);
            // A payload that is not JSON, or whose url uses ftp, leaves the plain start screen.
            assertShows(host.AppHost.start(push).screen(), "numberPicker1txt: 6");
        }
    }

    @Test
    public void webPagesSendMailAndViewLinks() throws Exception {
        start(10, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("title", "Preise").putExtra("link", PAGE + "prices.html");
        // Built on its own from the title and link extras, without the host.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("Preise", web.getTitle());
        assertEquals(PAGE + "prices.html", shadowOf((WebView) web.findViewById(R.id.wv_web)).getLastLoadedUrl());

        String screen = run("menu", "click Info", "click Kontakt",
                "link mailto:info@club.example?subject=Termin&body=Hallo&cc=chef@club.example");
        // The mailto query becomes SEND extras, which AppHost prints sorted by key.
        assertShows(screen, "started: android.intent.action.SEND type=message/rfc822 android.intent.extra.CC=chef@club.example "
                + "android.intent.extra.EMAIL=info@club.example android.intent.extra.SUBJECT=Termin android.intent.extra.TEXT=Hallo");
        assertShows(run("link https://club.example/anfahrt"), "started: android.intent.action.VIEW https://club.example/anfahrt");
        // a link that no app on the device takes
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With the check on, starting an intent that nothing resolves fails, and the page answers
        // with the no-app toast.
        assertShows(run("link geo:50.9,6.9"), "toast: Keine Anwendung gefunden.");
    }

    @Test
    public void galleryShowsTheServersImagesAndViewsOne() throws Exception {
        start(10, null);
        assertShows(run("menu", "click Bilder"), "image: image 64x48\nimage: image 64x48\nimage: image 64x48");
        // Position 2 is the third image, which is viewed by its server URL with an image type.
        assertShows(run("item grid 2"), "started: android.intent.action.VIEW https://service.example/rest/images/3.png type=image/*");
    }
}
