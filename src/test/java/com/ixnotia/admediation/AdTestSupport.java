/*
 * Gives tests a running activity with the manager initialised, a way to advance the main looper,
 * and a listener that records events. init wraps the caller's placement entries in a config that
 * always declares the same four platform ids, so a test only writes its placements. idle moves
 * simulated time forward, which runs posted loads and fires due timers. Events turns each callback
 * into a string so a test can compare the whole sequence.
 */
package com.ixnotia.admediation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts an activity and inits the manager on it, as an app does; net_a, net_b and net_c are
 * served by the stand-in platform, net_bad names a class that does not exist.
 */
final class AdTestSupport {

    /**
     * placements is raw JSON for the entries, comma-separated and without brackets, e.g.
     * "{'id':'b','type':'banner','priorities':[{'platform':'net_a'}]}". Because the manager is
     * shared, each call replaces the placements of an earlier test.
     */
    static Activity init(String placements) throws JSONException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String platform = "{'class':'standin.StandInAdPlatform'}";
        // getAdPlatform fails for net_bad, so every adapter built for it is invalidated from
        // construction.
        DGAdMediationManager.getInstance().init(activity, new JSONObject("{'platforms':{'net_a':" + platform
                + ",'net_b':" + platform + ",'net_c':" + platform + ",'net_bad':{'class':'no.such.Platform'}},"
                + "'placements':[" + placements + "]}"));
        return activity;
    }

    static void idle(long millis) {
        // idleFor runs every task due within the span, including tasks posted while it runs: a
        // 1000 ms refresh timer fires twice in 2500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Records each placement event as "event:platformId".
     */
    static class Events implements DGAdPlacement.DGAdPlacementListener {
        /**
         * Kept in call order, so a test can check order as well as content, e.g. [filled:net_a,
         * impression:net_a].
         */
        final List<String> list = new ArrayList<>();

        @Override
        public void onPlacementFilled(DGAdPlacement placement, String platformId) {
            list.add("filled:" + platformId);
        }

        @Override
        public void onPlacementImpression(DGAdPlacement placement, String platformId) {
            list.add("impression:" + platformId);
        }

        @Override
        public void onPlacementClick(DGAdPlacement placement, String platformId) {
            list.add("click:" + platformId);
        }

        @Override
        public void onInterstitialDismissed(DGAdPlacement placement, String platformId) {
            list.add("dismissed:" + platformId);
        }

        @Override
        public void onRewardedVideoDidFailToPlay(DGAdPlacement placement, String platformId) {
            list.add("failToPlay:" + platformId);
        }

        @Override
        public void onRewardedVideoDidDisappear(DGAdPlacement placement, String platformId) {
            list.add("disappear:" + platformId);
        }

        @Override
        public void onRewardedVideoPlayCompleted(DGAdPlacement placement, String platformId) {
            list.add("completed:" + platformId);
        }
    }
}
