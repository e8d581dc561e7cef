/*
 * Stand-in for the SlidingMenu library's activity, which no package registry serves: a
 * FragmentActivity whose content area holds a SlidingMenu. The behind view is kept until
 * setContentView, so window features can still be requested in between; the title stays fixed
 * while the content slides.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu mSlidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
    }

    public void setBehindContentView(int layoutResID) {
        mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        // The library throws unless setBehindContentView was also called. This stub makes no such
        // check.
        super.setContentView(layoutResID);
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        View view = content.getChildAt(0);
        content.removeView(view);
        mSlidingMenu.setContent(view);
        content.addView(mSlidingMenu);
    }

}
