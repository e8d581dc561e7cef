/*
 * Turns an exception into a long Toast that shows a user message followed by a numeric code in
 * parentheses. displayError drops null input, showToast formats the text, and getExceptionMessage
 * picks the message and code by exception type. Unexpected HTTP statuses and other I/O failures
 * are also sent as silent ACRA reports.
 */
package de.raldaza.paintball.util;

import android.content.Context;
import android.widget.Toast;

import de.raldaza.paintball.R;

import java.io.IOException;
import java.net.UnknownHostException;

import org.acra.ACRA;

/**
 * Displays information about an exception as a Toast with a message and an error code.
 *
 */
public class ExceptionUtil {

    /**
     * Display an exception as a Toast.
     * 
     * @param context
     * @param e
     */
    public static void displayError(final Context context, final Exception e) {
        // A null exception shows nothing.
        if (e == null) {
            return;
        }

        showToast(context, e);
    }

    private static void showToast(final Context context, final Exception e) {
        final Object[] info = getExceptionMessage(context, e);

        // info holds the message text first and the code second, so status 422 yields "Pro Tag
        // kann nur ein QR Code eingescannt werden. (422)".
        StringBuilder message = new StringBuilder((String) info[0]).append(" (").append(info[1]).append(")");

        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    private static Object[] getExceptionMessage(final Context context, final Exception e) {
        if (e instanceof UnknownHostException) {
            return new Object[] { context.getResources().getString(R.string.text_error_code_network),
                101 };

        } else if (e instanceof HttpResponseException) {
            final HttpResponseException httpE = (HttpResponseException) e;
            if (httpE.getStatusCode() == 417) {
                return new Object[] { "Der QR Code enthält keinen gültigen Code.", httpE.getStatusCode() };
            } else if (httpE.getStatusCode() == 422) {
                return new Object[] { "Pro Tag kann nur ein QR Code eingescannt werden.", httpE.getStatusCode() };
            }
            // unexpected status code - report it
            ACRA.getErrorReporter().handleSilentException(e);
            return new Object[] { context.getResources().getString(R.string.text_error_code_network),
                httpE.getStatusCode() };
        } else if (e instanceof IOException) { // fallback for I/O Errors (parent of the 2 ones above)
            ACRA.getErrorReporter().handleSilentException(e);
            return new Object[] { context.getResources().getString(R.string.text_error_code_network),
                102 };
        }

        // Any non-I/O exception gets the generic error text and code 110, with no ACRA report.
        return new Object[] { context.getResources().getString(R.string.text_error_code_error),
            110 };

    }

}
