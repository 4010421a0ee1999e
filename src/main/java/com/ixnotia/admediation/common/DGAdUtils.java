/*
 * Static state shared by the library. setActivity stores the activity that
 * DGAdMediationManager.init receives, and getAdParentLayout lazily lays a RelativeLayout for ad
 * views over that activity's content. The rest are helpers: detaching a view from its parent,
 * posting to the main looper, and building a colour.
 */
package com.ixnotia.admediation.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

/**
 * The activity the library works in, the full-screen layout that holds every ad view over the
 * activity's content, and the main looper.
 */
public class DGAdUtils {

    private static Activity mActivity = null;
    private static RelativeLayout mAdParentLayout = null;

    /**
     * A new activity gets its own ad parent layout on the next getAdParentLayout.
     */
    public static void setActivity(Activity activity) {
        mActivity = activity;
        // Dropping the old layout keeps ad views from going into a layout that belongs to an
        // earlier activity. The old layout itself stays attached to that activity.
        mAdParentLayout = null;
    }

    public static Activity getActivity() {
        return mActivity;
    }

    public static Context getContext() {
        return mActivity;
    }

    /**
     * Added over the activity's content once; null without an activity.
     */
    public static RelativeLayout getAdParentLayout() {
        if (mAdParentLayout == null && mActivity != null) {
            mAdParentLayout = new RelativeLayout(mActivity);
            // addContentView puts the layout above the existing content at full size, so ad views
            // placed in it overlay the app.
            mActivity.addContentView(mAdParentLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return mAdParentLayout;
    }

    public static void removeView(View view) {
        ViewParent parent = view.getParent();
        // A view with no parent, or with a parent that is not a ViewGroup, is left as it is.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delayMillis) {
        // Always posts, even from the main thread, so the runnable runs after the current work; a
        // delay of 0 still waits for a later turn of the looper.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    /**
     * 0xRRGGBB to an opaque colour.
     */
    public static int colorFromHexRGB(int rgb) {
        // Bits above the low 24 are ignored and alpha is forced to 0xFF: 0x123456 gives red 0x12,
        // green 0x34 and blue 0x56.
        return Color.rgb((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
    }
}
