/*
 * Keeps one shared instance that owns every placement by id. init first tears down the placements
 * of any earlier init by pausing each refresh timer and destroying each cache manager. It then
 * stores the activity and config in DGAdUtils and DGAdConfig, builds one placement per config
 * entry with the class chosen by type, and starts each placement's caching. The other methods look
 * a placement up by id and forward the call; for an id that init did not create they return false
 * or null, or do nothing.
 */
package com.ixnotia.admediation;

import android.app.Activity;

import com.ixnotia.admediation.adapter.DGAdNativeAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.placement.DGAdBannerPlacement;
import com.ixnotia.admediation.placement.DGAdInterstitialPlacement;
import com.ixnotia.admediation.placement.DGAdNativePlacement;
import com.ixnotia.admediation.placement.DGAdRewardedVideoPlacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's entry point: init with the activity and the config, then show and hide placements
 * through getPlacement.
 */
public class DGAdMediationManager {

    private static DGAdMediationManager mInstance = null;

    private final Map<String, DGAdPlacement> mPlacements = new HashMap<>();

    /**
     * synchronized, so two threads asking at the same moment still share one instance.
     */
    public static synchronized DGAdMediationManager getInstance() {
        if (mInstance == null) {
            mInstance = new DGAdMediationManager();
        }
        return mInstance;
    }

    /**
     * Creates each placement of the config by its type ("banner", "interstitial",
     * "rewarded_video", "native") and starts its caching. A new init drops the placements of the
     * one before.
     */
    public void init(Activity activity, JSONObject config) {
        // Old placements are stopped while they are still reachable, so their refresh timers are
        // cancelled and their cache managers destroyed before the map forgets them.
        for (DGAdPlacement placement : mPlacements.values()) {
            placement.pauseRefreshTimer();
            placement.getCacheMgr().destroy();
        }
        mPlacements.clear();

        // Both must be set before any placement is built, because each placement constructor reads
        // its entry from DGAdConfig.
        DGAdUtils.setActivity(activity);
        DGAdConfig.setConfig(config);

        // No "placements" array leaves the manager with no placements.
        JSONArray placements = config.optJSONArray("placements");
        for (int i = 0; placements != null && i < placements.length(); i++) {
            JSONObject info = placements.optJSONObject(i);
            String placementId = info.optString("id");
            String type = info.optString("type");
            DGAdPlacement placement;
            if ("banner".equals(type)) {
                placement = new DGAdBannerPlacement(placementId);
            } else if ("interstitial".equals(type)) {
                placement = new DGAdInterstitialPlacement(placementId);
            } else if ("rewarded_video".equals(type)) {
                placement = new DGAdRewardedVideoPlacement(placementId);
            } else if ("native".equals(type)) {
                placement = new DGAdNativePlacement(placementId);
            } else {
                // An entry with a missing or unknown type is logged and skipped, so getPlacement
                // returns null for its id.
                DGAdLog.e("placement %s: unknown type %s", placementId, type);
                continue;
            }
            // A later entry with the same id replaces the earlier one in the map, although the
            // earlier one has already started caching.
            mPlacements.put(placementId, placement);
            // Caching starts as soon as each placement exists, before the app has had a chance to
            // set a listener or a token.
            placement.getCacheMgr().checkCache();
        }
    }

    /**
     * @return the placement, or null when the config lacks it
     */
    public DGAdPlacement getPlacement(String placementId) {
        return mPlacements.get(placementId);
    }

    public boolean hasCached(String placementId) {
        DGAdPlacement placement = mPlacements.get(placementId);
        return placement != null && placement.hasCached();
    }

    public void setToken(String placementId, String token) {
        DGAdPlacement placement = mPlacements.get(placementId);
        if (placement != null) {
            placement.setToken(token);
        }
    }

    /**
     * Takes the native placement's top cached ad out of its cache.
     *
     * @return the ad, or null when there is none or the placement is not native
     */
    public DGAdNativeAdapter getNativeAd(String placementId) {
        DGAdPlacement placement = mPlacements.get(placementId);
        return (placement instanceof DGAdNativePlacement) ? ((DGAdNativePlacement) placement).getNativeAd() : null;
    }
}
