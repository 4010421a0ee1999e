/*
 * Starts the library the way an app would: onCreate hands this activity and a fixed config to the
 * shared manager, registers itself as the listener of all four configured placements, and asks the
 * banner to show. Every placement event then comes back to one of the listener methods. Each of
 * those prints one line naming the event, the placement id and the platform that served it.
 */
package com.ixnotia.admediation.example;

import android.app.Activity;
import android.os.Bundle;

import com.ixnotia.admediation.DGAdMediationManager;
import com.ixnotia.admediation.DGAdPlacement;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How an app uses the library: init the manager with its config, listen to the placements, show
 * the banner. Every platform here is the stand-in one (stubs/standin).
 */
public class ExampleActivity extends Activity implements DGAdPlacement.DGAdPlacementListener {

    /**
     * Parsed by org.json, which accepts the single quotes used here. Each id must match one that
     * onCreate looks up, because getPlacement returns null for an id the config lacks and
     * setListener would then fail. Only banner_0 sets refresh_secs. The other placements read 0,
     * which startRefreshTimer treats as no refresh.
     */
    static final String CONFIG = "{'platforms':{'net_a':{'class':'standin.StandInAdPlatform'}},'placements':["
            + "{'id':'banner_0','type':'banner','refresh_secs':30,'priorities':[{'platform':'net_a','unit_id':'banner-unit'}]},"
            + "{'id':'interstitial_0','type':'interstitial','priorities':[{'platform':'net_a','unit_id':'interstitial-unit'}]},"
            + "{'id':'rewarded_0','type':'rewarded_video','priorities':[{'platform':'net_a','unit_id':'video-unit'}]},"
            + "{'id':'native_0','type':'native','priorities':[{'platform':'net_a','unit_id':'native-unit'}]}]}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DGAdMediationManager manager = DGAdMediationManager.getInstance();
        try {
            // init must come before getPlacement, because init creates the placements and the
            // manager's map is empty until then.
            manager.init(this, new JSONObject(CONFIG));
        } catch (JSONException e) {
            // A malformed CONFIG stops the activity at once instead of leaving the manager without
            // placements.
            throw new IllegalStateException(e);
        }
        for (String placementId : new String[]{"banner_0", "interstitial_0", "rewarded_0", "native_0"}) {
            manager.getPlacement(placementId).setListener(this);
        }
        // false tells the placement that the app made the call, not a refresh timer. showAD
        // re-checks the placement's cache on every call.
        manager.getPlacement("banner_0").showAD(false);
    }

    /**
     * Writes to standard output, which ExampleRun captures when it runs this activity under
     * Robolectric.
     */
    private void print(String event, DGAdPlacement placement, String platformId) {
        System.out.println("event: " + event + " " + placement.getPlacementId() + " from " + platformId);
    }

    @Override
    public void onPlacementFilled(DGAdPlacement placement, String platformId) {
        print("filled", placement, platformId);
    }

    @Override
    public void onPlacementImpression(DGAdPlacement placement, String platformId) {
        print("impression", placement, platformId);
    }

    @Override
    public void onPlacementClick(DGAdPlacement placement, String platformId) {
        print("click", placement, platformId);
    }

    @Override
    public void onInterstitialDismissed(DGAdPlacement placement, String platformId) {
        print("dismissed", placement, platformId);
    }

    @Override
    public void onRewardedVideoDidFailToPlay(DGAdPlacement placement, String platformId) {
        print("failed to play", placement, platformId);
    }

    @Override
    public void onRewardedVideoDidDisappear(DGAdPlacement placement, String platformId) {
        print("video closed", placement, platformId);
    }

    @Override
    public void onRewardedVideoPlayCompleted(DGAdPlacement placement, String platformId) {
        print("video completed", placement, platformId);
    }
}
