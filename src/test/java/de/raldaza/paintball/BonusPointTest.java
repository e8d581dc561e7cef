/*
 * Tests the bonus card: opening it registers the device, a scan needs the camera permission and
 * stamps the card through the club server, and a full card can be redeemed. start(n) sets how many
 * stamps fill the card, so with 1 the first stamp already offers redemption. AppHost.scan plays
 * the scanner by handing the activity a scan result, and each run step reports the toasts and
 * started activities seen since the last one.
 */
package de.raldaza.paintball;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BonusPointTest extends AppTestBase {

    /**
     * Same pattern as the date the card prints under a stamp, so a new stamp can be matched to
     * today.
     */
    private final String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));

    @Test
    public void bonusScreenRegistersAndShowsTheCard() throws Exception {
        start(3, null);
        String screen = run("menu", "click Bonuspunkte");
        assertShows(screen, "image ic_add_circle_white_36dp\ndashboard_icon_text:  \ndashboard_icon_img: image px\n"
                + "dashboard_icon_text:  \ndashboard_icon_img: image px");
        // With 3 stamps needed and none made, no redeem button shows.
        assertFalse(screen.contains("bt_redeem"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("registered", false));
        assertShows(run("click Für jeden Besuch gibt es einen Stempel. Mehr Infos hier."),
                "WebActivity: Loyalty Info", "web https://service.example/rest/info/loyalty.html");
    }

    @Test
    public void scanAsksForTheCameraThenStampsOrRefuses() throws Exception {
        start(3, null);
        // The first grid cell starts a scan; without the camera permission only the request is
        // made and no scanner opens.
        String screen = run("menu", "click Bonuspunkte", "item grid 0");
        assertShows(screen, "* asked: android.permission.CAMERA");
        assertFalse(screen.contains("CaptureActivity"));

        app.grantCamera();
        assertShows(run("item grid 0"), "started: com.google.zxing.client.android.CaptureActivity");
        assertShows(run("scan no code!"), "toast: Der QR Code enthält keinen gültigen Code");

        // A code the server rejects restarts StartActivity with the code as an extra and shows the
        // invalid-code toast, and the card stays empty.
        screen = run("item grid 0", "scan WRONG");
        assertShows(screen, "started: .StartActivity qrcode=WRONG", "toast: Der gelesene Code ist ungültig",
                "image ic_add_circle_white_36dp");

        screen = run("item grid 0", "scan PB1");
        assertShows(screen, "dashboard_icon_img: image a1_feld\ndashboard_icon_text: " + today,
                "image ic_add_circle_white_36dp");
        // a view made again without a new onCreate reads the card and sends the code no second time
        FragmentManager fragments = ((FragmentActivity) app.activity()).getSupportFragmentManager();
        Fragment bonus = fragments.findFragmentById(R.id.container);
        fragments.beginTransaction().detach(bonus).commitNow();
        fragments.beginTransaction().attach(bonus).commitNow();
        app.settle();
        screen = app.screen();
        assertShows(screen, "image a1_feld", "image ic_add_circle_white_36dp");
        assertFalse(screen.contains("toast"));
        // after the restart the menu button still works
        assertShows(run("menu"), "row_title: Info");

        // A second stamp on the same day is refused by the server with status 422, whose text the
        // toast shows.
        assertShows(run("menu", "item grid 1", "scan PB2"), "toast: Pro Tag kann nur ein QR Code eingescannt werden. (422)");
    }

    @Test
    public void fullCardRedeemsOnProceedOnly() throws Exception {
        // One stamp fills the card, so the first scan already brings up the redeem button.
        start(1, null);
        app.grantCamera();
        String screen = run("menu", "click Bonuspunkte", "item grid 0", "scan PB2");
        assertShows(screen, "image a1_feld", "bt_redeem: <Bonuskarte einlösen>");

        screen = run("click Bonuskarte einlösen");
        assertShows(screen, "Bonuskarte einlösen", "Deine Karte ist voll.", "<Einlösen>", "<Abbrechen>");
        // Cancelling the dialog leaves the card full; only Einlösen empties it.
        assertShows(run("click Abbrechen"), "image a1_feld", "bt_redeem");

        screen = run("click Bonuskarte einlösen", "click Einlösen");
        assertShows(screen, "image ic_add_circle_white_36dp");
        assertFalse(screen.contains("a1_feld") || screen.contains("bt_redeem"));
    }
}
