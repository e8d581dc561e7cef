/*
 * Checks which toast ExceptionUtil.displayError shows for each kind of failure, each with its own
 * number, and that a null error shows nothing. It then checks that a screen loading from a stopped
 * server shows the connection error.
 */
package de.raldaza.paintball;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import de.raldaza.paintball.util.ExceptionUtil;
import de.raldaza.paintball.util.HttpResponseException;

import java.io.IOException;
import java.net.UnknownHostException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ExceptionUtilTest extends AppTestBase {

    /**
     * Shows the error through the application context and reads back the newest toast text.
     */
    private String toastFor(Exception e) {
        Application context = RuntimeEnvironment.getApplication();
        ExceptionUtil.displayError(context, e);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void eachFailureShowsItsTextAndCode() {
        assertEquals("Keine Verbindung zum Server (101)", toastFor(new UnknownHostException("service.example")));
        assertEquals("Keine Verbindung zum Server (102)", toastFor(new IOException("reset")));
        assertEquals("Keine Verbindung zum Server (503)", toastFor(new HttpResponseException("down", 503)));
        assertEquals("Der QR Code enthält keinen gültigen Code. (417)", toastFor(new HttpResponseException("", 417)));
        assertEquals("Pro Tag kann nur ein QR Code eingescannt werden. (422)", toastFor(new HttpResponseException("", 422)));
        assertEquals("Ein Fehler ist aufgetreten (110)", toastFor(new IllegalStateException()));
        int shown = ShadowToast.shownToastCount();
        // Comparing counts rather than text shows that null adds no toast at all.
        ExceptionUtil.displayError(RuntimeEnvironment.getApplication(), null);
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void aScreenThatLoadsShowsTheNetworkErrorWhenTheServerIsDown() throws Exception {
        start(10, null);
        // A refused connection is an IOException but not an UnknownHostException, hence 102 and
        // not 101.
        server.stop();
        assertShows(run("menu", "click Bilder"), "toast: Keine Verbindung zum Server (102)");
    }
}
