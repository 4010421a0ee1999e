/*
 * Builds and resumes ExampleActivity on Robolectric and lets the main looper run so the placements
 * can load and the banner can appear. It then shows a native ad and the interstitial, and prints
 * every visible text view of the activity and of the interstitial's dialog. The looper is advanced
 * between steps because the library posts its work and timers to the main looper.
 */
package com.ixnotia.admediation.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnotia.admediation.DGAdMediationManager;
import com.ixnotia.admediation.DGAdNativeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Runs ExampleActivity under Robolectric, the library's host here, and prints what it shows. It
 * asserts nothing: `mvn -B -q test -Dtest=ExampleRun` (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Three seconds of simulated time run the posted loads; a 30-second timer, such as
        // banner_0's refresh, is not due yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        DGAdNativeHelper.showNativeAd(false, null, null);
        DGAdMediationManager.getInstance().getPlacement("interstitial_0").showAD(false);
        // idle runs only what is already due, without moving the clock, so the two show calls
        // above take effect before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("on screen, the activity:");
        printShown(activity.getWindow().getDecorView(), "  ");
        System.out.println("on screen, the interstitial's window:");
        // getLatestDialog returns the most recently shown dialog, or null if none was shown, in
        // which case this line throws.
        printShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "  ");
    }

    /**
     * Walks the tree depth first. An invisible or gone view hides its whole subtree, because the
     * return comes before its children are visited. Only TextView and its subclasses, such as
     * Button, print a line, and every depth uses the same indent.
     */
    private static void printShown(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printShown(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
