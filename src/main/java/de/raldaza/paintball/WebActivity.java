/*
 * Shows a web page in a WebFragment declared in the layout, taking the page title and address from
 * the "title" and "link" intent extras. The intent must carry extras and the layout must hold a
 * WebFragment with id webview, since both are used without null checks.
 */
package de.raldaza.paintball;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;

import de.raldaza.paintball.fragment.WebFragment;

public class WebActivity extends FragmentActivity {


    private String mTitle;
    private String mUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.web);
        getWindow().
                setFeatureInt(
                        Window.FEATURE_CUSTOM_TITLE,
                        R.layout.window_title);

        Bundle b = getIntent().getExtras();
        mTitle = b.getString("title");
        mUrl = b.getString("link");
        Log.i("paint", "onCreate webactivity; " + mUrl);

        this.setTitle(mTitle);
        WebFragment web = (WebFragment) getSupportFragmentManager().findFragmentById(R.id.webview);
        Log.i("paint", "set url=" + mUrl);
        web.setURL(mUrl);
    }
}
