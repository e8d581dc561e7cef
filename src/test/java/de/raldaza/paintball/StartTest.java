/*
 * Tests the start screen: it opens on the reservation form with the menu closed, and the menu
 * button and swipes open and close the menu. Choosing Info replaces the content and closes the
 * menu.
 */
package de.raldaza.paintball;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsReservationAndTheMenuOpensClosesAndSwitches() throws Exception {
        start(10, null);
        String screen = app.screen();
        assertShows(screen, "ic_menu_action_ribbon", "numberPicker1txt: 6", "button: <Weiter>");
        assertFalse(screen.contains("row_title"));

        assertShows(run("menu"), "row_title: Reservierung", "row_title: Bonuspunkte", "row_title: Info");
        // A second tap on the button closes the menu again.
        assertFalse(run("menu").contains("row_title"));
        assertShows(run("swipe"), "row_title: Info");
        assertFalse(run("swipe left").contains("row_title"));

        screen = run("swipe", "click Info");
        assertShows(screen, "row_txt: Spielfelder");
        assertFalse(screen.contains("row_title") || screen.contains("numberPicker1txt"));
    }
}
