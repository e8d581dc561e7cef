/*
 * Sets up ACRA when the process starts, right after the base onCreate, so its reporter exists
 * before any screen reports an error.
 */
package de.raldaza.paintball;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The application: initialises ACRA, whose error reporter the screens call. No form URI and no
 * mail address are set, so no report leaves the device.
 */
@ReportsCrashes(formKey = "")
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
    }
}
