/*
 * Hosts a sliding side menu and a content container, swapping the container's fragment when the
 * menu, a launch extra or a back press asks for it. onCreate attaches or reuses the menu fragment,
 * configures the menu, then picks the first screen: a push payload forwards to an info screen, a
 * qrcode extra to the bonus point screen, and otherwise the menu's first fragment is shown on a
 * fresh start. mContent tracks the shown fragment so onBackPressed can let it handle back first,
 * and mExit keeps the two-press exit state on the reservation screen. A scan result for request
 * code 6 relaunches this activity with a qrcode extra.
 */
package de.raldaza.paintball;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import de.raldaza.paintball.fragment.BonusPointFragment;
import de.raldaza.paintball.fragment.info.InfoWrapperFragment;
import de.raldaza.paintball.fragment.res.ReservationWrapperFragment;

import java.lang.reflect.Type;
import java.util.Map;

public class StartActivity extends SlidingFragmentActivity {

    private static final String TAG = "paintm";
    private SlidingMenu mSlidingMenu;
    private ListFragment mMenuFragment;

    /**
     * Set by the first unhandled back on the reservation screen and cleared by any other back
     * press or fragment switch, so only two consecutive presses exit.
     */
    private boolean mExit = false;
    /**
     * The fragment last put in the container, used only to decide how back is handled.
     */
    private Fragment mContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mExit = false;

        setBehindContentView(R.layout.menu_frame);
        // After recreation the fragment manager has already restored the menu fragment, so a new
        // one is only committed when none is found.
        mMenuFragment = (ListFragment) getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        if (mMenuFragment == null) {
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            mMenuFragment = new MainMenuFragment();
            t.replace(R.id.menu_frame, mMenuFragment);
            t.commit();
        }

        // customize the SlidingMenu
        mSlidingMenu = getSlidingMenu();
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingMenu.setShadowDrawable(R.drawable.shadow);
        mSlidingMenu.setBehindWidthRes(R.dimen.slidingmenu_offset);
        mSlidingMenu.setFadeDegree(0.35f);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        Log.d(TAG, "finished set the behind view");

        // The custom title feature must be requested before setContentView, and its layout can
        // only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.wrapper);
        getWindow().setFeatureInt(
                Window.FEATURE_CUSTOM_TITLE,
                R.layout.window_title);


        Log.i(TAG, "savedInstance=" + savedInstanceState);

        Bundle b = getIntent().getExtras();
        boolean forwarded = false;
        if (b != null) {
            for (String key : b.keySet()) {
                Log.i(TAG, key + "->" + b.get(key));
            }

            Object h = b.get("com.parse.Data");
            String url = b.getString("qrcode");
            // A push payload wins over a qrcode extra when both are present.
            if (h != null) {
                // Removed from the intent so a later recreation from the same intent does not
                // forward to the info screen again.
                getIntent().removeExtra("com.parse.Data");
                forwarded = forwardToInfoTab(h);
            } else if (url != null) {
                getIntent().removeExtra("qrcode");
                forwarded = forwardToQRTab(url);
            } else {
                Log.i(TAG, "do nothing. m=" + h + ", url=" + url);
            }
        }

        // Only on a fresh start that forwarded nowhere; after recreation the fragment manager
        // restores the container content itself. The menu button below gets its listener on
        // every start.
        if (savedInstanceState == null && !forwarded) {
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            Fragment startFragment = ((MainMenuFragment) mMenuFragment).fragments.get(0);
            mContent = startFragment;
            t.replace(R.id.container, startFragment);
            t.commit();
        } else if (!forwarded) {
            // After recreation back acts on the screen that the fragment manager restored.
            mContent = getSupportFragmentManager().findFragmentById(R.id.container);
        }

        // menubutton
        ImageView btn = (ImageView) this.findViewById(R.id.ic_menu_action_ribbon);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mSlidingMenu.toggle();
            }
        });


        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        p.contains("preference_push1");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private boolean forwardToInfoTab(Object h) {
        Log.i(TAG, "forwardToInfo(" + h + ")");
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        Gson gson = new Gson();

        try {

            Map<String, String> map = gson.fromJson(h.toString(), type);
            String url = map.get("url");
            Log.i(TAG, "url=" + url);
            if (url != null && url.startsWith("http")) {
                InfoWrapperFragment target = new InfoWrapperFragment();
                target.url = url;
                switchFragment(target);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "received invalid json", e);
            return false;
        }
    }

    /**
     * Reuses the menu's own fragment at index 1, so the cast holds only while that slot is a
     * BonusPointFragment; the scanned code reaches it as the "code" argument, and an empty string
     * forwards nowhere.
     */
    private boolean forwardToQRTab(String url) {
        Log.i(TAG, "forwardToQR(" + url + ")");
        if (url != null && url.length() > 0) {
            BonusPointFragment target = (BonusPointFragment) ((MainMenuFragment) mMenuFragment).fragments.get(1);
            Bundle bundle = new Bundle();
            bundle.putString("code", url);
            target.setArguments(bundle);
            Log.i(TAG, "set url:" + url);

            switchFragment(target);
            return true;
        }
        return false;
    }

    @Override
    protected void onStop() {
        // Closes the menu without animation so the activity comes back showing its content.
        if (mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.showContent(false);
        }
        super.onStop();
    }

    /**
     * Switches the Fragment shown in the content area
     */
    public void switchFragment(Fragment fragment) {
        Log.i(TAG, "switchFragment(" + fragment.getClass()+")");
        mExit = false;
        mContent = fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        getSlidingMenu().showContent();
    }

    /**
     * Info and reservation screens get first say through back(), which returns true when they
     * handled it. An unhandled back on info goes to the start screen; on reservation the first one
     * shows a toast and returns early so mExit stays true, and the next one finishes through
     * super. Trace: press one sets mExit, press two calls super and then resets it. Any other
     * screen returns to the start screen.
     */
    public void onBackPressed() {
        if (mContent instanceof InfoWrapperFragment) {
            boolean b = ((InfoWrapperFragment) mContent).back();
            Log.i(TAG, "onBackPressed(info)" + b);
            if(!b){
                Fragment startFragment = ((MainMenuFragment) mMenuFragment).fragments.get(0);
                switchFragment(startFragment);
           }

        } else if (mContent instanceof ReservationWrapperFragment) {
            boolean b = ((ReservationWrapperFragment) mContent).back();
            Log.i(TAG, "onBackPressed(reservation)" + b);
            if (!b) {
                if (!mExit) {
                    Toast.makeText(getApplicationContext(), getResources().getString(
                            R.string.exit_button), Toast.LENGTH_LONG).show();
                    mExit = true;
                    return;
                }

                super.onBackPressed();
            }
        } else {
            Log.i(TAG, "onBackPressed(other)");
            Fragment startFragment = ((MainMenuFragment) mMenuFragment).fragments.get(0);
            switchFragment(startFragment);
        }

        // Any back press that did not just arm the exit prompt disarms it.
        mExit = false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i(TAG, "onActivityResult(" + requestCode + ";" + resultCode + "/" + intent + ")");

        // Only request code 6 is handled; other results are ignored.
        switch (requestCode) {
            case 6:
                if (resultCode == Activity.RESULT_OK) {
                    String contents = intent.getStringExtra("SCAN_RESULT");
                    String format = intent.getStringExtra("SCAN_RESULT_FORMAT");

                    Log.i(TAG, "contents=" + contents + ";" + format);

                    String url = null;
                    if (contents != null) {
                        url = contents.trim();
                    }

                    // Accepts only a whole string of letters, digits and underscores after
                    // trimming, e.g. " AB12_c " passes as "AB12_c", while a URL containing ':' or
                    // '/' fails.
                    if (url != null && url.matches("\\w+")) {
                        Intent next = new Intent(getApplicationContext(), StartActivity.class);
                        // Under the standard launch mode, CLEAR_TOP finishes and recreates the
                        // existing StartActivity, so the qrcode extra is read in onCreate rather
                        // than in onNewIntent.
                        next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        next.putExtra("qrcode", url);
                        startActivity(next);
                    } else {
                        Toast.makeText(getApplicationContext(), "Der QR Code enthält keinen gültigen Code", Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.w(TAG, "scanning cancelled");
                }
                break;
        }
    }

}
