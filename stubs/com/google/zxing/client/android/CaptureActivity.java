/*
 * Stand-in for the scanner activity of the ZXing app, under the name the app starts: it hands on
 * to the served scanner of zxing-android-embedded, which answers with the same SCAN_RESULT extra.
 */
package com.google.zxing.client.android;

public class CaptureActivity extends com.journeyapps.barcodescanner.CaptureActivity {
}
