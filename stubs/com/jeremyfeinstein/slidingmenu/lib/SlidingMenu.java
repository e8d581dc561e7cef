/*
 * Stand-in for the SlidingMenu library, which no package registry serves: a small working
 * replacement with only the members this app calls. The menu lies behind the content; showing it
 * moves the content aside by the behind width. A horizontal swipe (in full-screen touch mode)
 * opens or closes the menu, and a tap on the moved content closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_FULLSCREEN = 1;

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private final View mShadow;
    private int mBehindWidth;
    private float mFadeDegree;
    private int mTouchModeAbove;
    private boolean mMenuShowing;
    private float mDownX;
    private final int mTouchSlop;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mBehind = new FrameLayout(context);
        mAbove = new FrameLayout(context);
        mShadow = new View(context);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mShadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showContent(false);
    }

    public void setMenu(View view) {
        mBehind.removeAllViews();
        mBehind.addView(view);
    }

    public void setContent(View view) {
        mAbove.removeAllViews();
        mAbove.addView(view);
    }

    public void setBehindWidthRes(int resId) {
        mBehindWidth = getResources().getDimensionPixelSize(resId);
        mBehind.setLayoutParams(new LayoutParams(mBehindWidth, LayoutParams.MATCH_PARENT));
        update();
    }

    public void setShadowWidthRes(int resId) {
        mShadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
        mShadow.requestLayout();
    }

    public void setShadowDrawable(int resId) {
        Drawable shadow = getResources().getDrawable(resId, getContext().getTheme());
        mShadow.setBackground(shadow);
    }

    /** Kept: without an animation there is no fade to draw. */
    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void showMenu() {
        // The library slides the content aside with an animation. This stub moves it by the behind
        // width at once.
        mMenuShowing = true;
        update();
    }

    public void showContent() {
        showContent(true);
    }

    /** Moves the content back over the menu; there is no animation to skip. */
    public void showContent(boolean animate) {
        mMenuShowing = false;
        update();
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    private void update() {
        mBehind.setVisibility(mMenuShowing ? VISIBLE : INVISIBLE);
        mShadow.setVisibility(mMenuShowing ? VISIBLE : INVISIBLE);
        mShadow.setTranslationX(mMenuShowing ? mBehindWidth - mShadow.getLayoutParams().width : 0);
        mAbove.setTranslationX(mMenuShowing ? mBehindWidth : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            // a touch on the moved content belongs to the menu, which closes on its release
            return mMenuShowing && mDownX >= mBehindWidth;
        }
        return mTouchModeAbove == TOUCHMODE_FULLSCREEN && Math.abs(ev.getX() - mDownX) > mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The library lets the content follow the finger while dragging. This stub acts only on
        // release: a rightward move past the touch slop opens the menu, and any other release
        // closes an open menu.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - mDownX;
            if (mTouchModeAbove == TOUCHMODE_FULLSCREEN && dx > mTouchSlop) {
                showMenu();
            } else if (mMenuShowing) {
                showContent();
            }
        }
        return true;
    }
}
