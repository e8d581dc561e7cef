/*
 * Tests the reservation flow: players and day lead to the club server's free slots, and slots are
 * picked as one run of hours in one place's row. The form is then checked, kept and sent, and back
 * walks the steps out of the app. Days are written twice: d.M.yyyy for the host's date step and
 * dd.MM.yyyy as the app prints them.
 */
package de.raldaza.paintball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import de.raldaza.paintball.dto.ReservationDTO;
import de.raldaza.paintball.service.ReservationService;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ReservationTest extends AppTestBase {

    private final String day = tomorrow.format(DateTimeFormatter.ofPattern("d.M.yyyy"));
    private final String shownDay = tomorrow.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));

    @Test
    public void playersAndDayGoToTheFreeSlots() throws Exception {
        start(10, null);
        // The start screen begins with 6 players and today's date in the dd. MMM, yyyy form.
        assertShows(app.screen(), "numberPicker1txt: 6", "date: " + new SimpleDateFormat("dd. MMM, yyyy").format(new Date()));
        // Moving the bar to 0 gives 1 player and the bar shows 1 of 50, so the count never drops
        // below one.
        assertShows(run("seek 0"), "numberPicker1txt: 1", "seekbar 1/50");

        app.tap(app.id("date"));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker allows no day before today: its minimum is today's midnight in the system's
        // zone.
        assertEquals(midnight(LocalDate.now()), picker.getDatePicker().getMinDate());

        String screen = run("date " + day, "seek 8", "click Weiter");
        // Both places appear in the map's order, and Bestätigen stays disabled until a slot is
        // ticked.
        assertShows(screen, "Freie Plätze am " + shownDay + " für 8 Spieler", "row_txt: Waldfeld", "[ ] 10:00",
                "row_txt: Halle", "[ ] 21:00", "<Bestätigen> (disabled)");
    }

    @Test
    public void slotsAreOneBlockInOneRow() throws Exception {
        start(10, null);
        ReservationDTO booked = new ReservationDTO();
        booked.agbs = true;
        // Result 1 is Halle, the second place, and its slot 1 is 13:00 because Halle's row starts
        // at 12:00; booking it through the service marks that hour as taken.
        booked.slot = new ReservationService().search(new Date(midnight(tomorrow)), 6).get(1);
        booked.slot.slots.get(1).selected = true;
        assertTrue(new ReservationService().reserve(booked).success);

        // The taken 13:00 shows as disabled between free hours.
        assertShows(run("date " + day, "click Weiter"), "row_txt: Halle\n[ ] 12:00\n[ ] 13:00 (disabled)\n[ ] 14:00\n");
        // Two adjacent hours in one row form a block and enable Bestätigen.
        assertShows(run("click Halle > 14:00", "click Halle > 15:00"), "[x] 14:00", "[x] 15:00", "<Bestätigen>\n");
        // a third hour moves the block: the end away from the tap is cut
        String screen = run("click Halle > 16:00");
        assertShows(screen, "[ ] 14:00", "[x] 15:00", "[x] 16:00");
        // a tap in another row clears this one
        screen = run("click Waldfeld > 11:00");
        assertShows(screen, "[x] 11:00", "[ ] 15:00", "[ ] 16:00");
        // Unticking the only chosen hour disables Bestätigen again.
        assertShows(run("click Waldfeld > 11:00"), "<Bestätigen> (disabled)");
    }

    @Test
    public void formIsCheckedKeptAndSentThenRefusedThenFails() throws Exception {
        start(10, null);
        run("date " + day, "seek 8", "click Weiter", "click Halle > 14:00", "click Halle > 15:00");
        String screen = run("click Bestätigen");
        // The form shows the chosen block, two hours ending at 16:00, and the 8 players.
        assertShows(screen, "field: Halle", "date: " + shownDay + ", 14:00 - 16:00", "persons: 8");

        // The repeated e-mail differs from the first, so it gets the mismatch error.
        screen = run("type surname Max", "type email max@mail.example", "type emailRepeat max@mail.exampel",
                "click Reservieren");
        assertShows(screen, "name: [] !Bitte den Nachnamen eingeben", "emailRepeat: [max@mail.exampel] !Die E-Mail",
                "agb: [ ]  !Bitte die AGB akzeptieren", "toast: Bitte die markierten Felder korrigieren");
        // A filled field carries no error mark.
        assertFalse(screen.contains("surname: [Max] !"));
        // The surname is stored on submit even though the form failed.
        assertEquals("Max", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("surname", null));

        // the form comes again prefilled from the last submit
        screen = run("back", "click Bestätigen");
        // The repeated e-mail is not prefilled, so it has to be typed each time.
        assertShows(screen, "surname: [Max]", "email: [max@mail.example]", "emailRepeat: []");

        assertShows(run("click Ich habe die AGB gelesen"), "WebActivity: ABGs", "agb.html");
        screen = run("back", "type name Muster", "type street Weg 1", "type zip 12345", "type city Köln",
                "type emailRepeat max@mail.example", "type phone 0221", "tap agb", "click Reservieren");
        assertShows(screen, "Reservierung erfolgreich", "Reservierung R1: Halle", "14:00 - 16:00, 8 Spieler");
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) app.id("icon")).getColorFilter());

        screen = run("back", "click Reservieren");
        // Sending the same reservation again is refused as no longer free, shown with a red icon.
        assertShows(screen, "Reservierung fehlgeschlagen", "Halle ist am " + tomorrow + " um 14:00 nicht mehr frei.");
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) app.id("icon")).getColorFilter());

        server.stop();
        // With the server stopped, the send fails with a ConnectException, named on the result
        // screen and shown as the 102 toast.
        assertShows(run("back", "click Reservieren"), "Reservierung fehlgeschlagen", "java.net.ConnectException",
                "toast: Keine Verbindung zum Server (102)");
    }

    @Test
    public void aTurnOnTheFreeSlotsKeepsThemLeadingOn() throws Exception {
        start(10, null);
        assertShows(run("date " + day, "click Weiter", "rotate"), "Freie Plätze am " + shownDay);
        // After the turn the slots still lead to the form, and a single hour gives the block 14:00
        // - 15:00.
        assertShows(run("click Halle > 14:00", "click Bestätigen"), "field: Halle", "date: " + shownDay + ", 14:00 - 15:00");
    }

    private static long midnight(LocalDate day) {
        // Midnight of the day in the system zone as epoch millis, the same value the picker's
        // minimum and the search's Date use.
        return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void backPopsTheStepsThenAsksThenLeaves() throws Exception {
        start(10, null);
        // back while the free slots load: their failure, come after, shows nothing
        List<Runnable> loads = new ArrayList<>();
        // Async tasks are collected instead of run, so the slot load can be held and then run by
        // hand.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        server.stop();
        // performClick bypasses the host's tap, which would settle and wait up to 20 s on the
        // spinner of the held load.
        app.view("Weiter").performClick();
        // Running the main looper hands the load to the list without running it.
        shadowOf(Looper.getMainLooper()).idle();
        // The load now runs against the stopped server and fails while the slots screen is still
        // up.
        loads.get(0).run();
        // Tasks started later run normally again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        String screen = run("back");
        // onBackPressed runs before the looper delivers the failed load, so the result reaches a
        // screen that has already been left.
        assertShows(screen, "numberPicker1txt: 6");
        assertFalse(screen, screen.contains("toast"));
        server.start();

        run("date " + day, "click Weiter", "click Halle > 14:00", "click Bestätigen");
        // Back from the form returns to the slots with the choice kept.
        assertShows(run("back"), "[x] 14:00");
        assertShows(run("back"), "numberPicker1txt: 6");
        // On the start screen the first back only warns, and the second closes the app.
        assertShows(run("back"), "toast: Zum Beenden noch einmal Zurück drücken");
        assertShows(run("back"), "(the app is closed)");
    }
}
