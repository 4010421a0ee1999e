/*
 * Each placement reads its entry from DGAdConfig at construction and fixes its priorities,
 * refresh_secs, cache rule and expiry from that entry. It then acts as the listener of its own
 * DGAdCacheMgr. The cache manager asks shouldCache whether a platform belongs to this placement,
 * and asks adapterForPlatform for a new adapter, which subclasses build in buildAdapter. showAD
 * only re-checks the cache and hideAD only stops refresh. The refresh timer calls onRefresh, which
 * by default just re-arms the timer.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.type.DGAdCacheRule;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base of the four placements. It reads its part of the config, owns the cache manager that
 * caches its ads, builds an adapter for each platform that the cache manager asks for, and
 * refreshes every refresh_secs while refresh is on.
 */
public abstract class DGAdPlacement implements DGAdCacheMgr.DGAdCacheMgrListener {

    /**
     * Events of a placement for the app.
     */
    public interface DGAdPlacementListener {
        void onPlacementFilled(DGAdPlacement placement, String platformId);

        void onPlacementImpression(DGAdPlacement placement, String platformId);

        void onPlacementClick(DGAdPlacement placement, String platformId);

        void onInterstitialDismissed(DGAdPlacement placement, String platformId);

        void onRewardedVideoDidFailToPlay(DGAdPlacement placement, String platformId);

        void onRewardedVideoDidDisappear(DGAdPlacement placement, String platformId);

        void onRewardedVideoPlayCompleted(DGAdPlacement placement, String platformId);
    }

    private final String mPlacementId;
    private final JSONArray mPriorities;
    private final int mRefreshSecs;
    private final DGAdCacheMgr mCacheMgr;
    private String mToken = null;
    private boolean mShouldRefresh = false;
    private DGAdTimer mRefreshTimer = null;

    /**
     * Nothing in this class assigns or reads it; only subclasses use it.
     */
    protected DGAdAdapter mCurrentAdpater = null;
    protected DGAdPlacementListener mListener = null;

    public DGAdPlacement(String placementId) {
        mPlacementId = placementId;

        // DGAdConfig must already hold a config with an entry for this id when a placement is
        // constructed.
        JSONObject config = DGAdConfig.getPlacementConfig(placementId);
        mPriorities = config.optJSONArray("priorities");
        // optInt gives 0 when refresh_secs is absent, and startRefreshTimer treats 0 as refresh
        // off.
        mRefreshSecs = config.optInt("refresh_secs");

        // cache_rule must spell an enum constant's name exactly, such as "All". A missing value
        // means First, and any other text makes valueOf throw IllegalArgumentException.
        DGAdCacheRule rule = DGAdCacheRule.valueOf(config.optString("cache_rule", DGAdCacheRule.First.name()));
        mCacheMgr = new DGAdCacheMgr(mPriorities, rule);
        mCacheMgr.setListener(this);
        // optInt gives 0 here too when expired_secs is absent.
        mCacheMgr.setExpiredSecs(config.optInt("expired_secs"));
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public DGAdCacheMgr getCacheMgr() {
        return mCacheMgr;
    }

    public void setListener(DGAdPlacementListener listener) {
        mListener = listener;
    }

    /**
     * The token goes to the platforms in the params of the adapters built after this call.
     */
    public void setToken(String token) {
        mToken = token;
    }

    public boolean hasCached() {
        return mCacheMgr.hasCached();
    }

    public void showAD(boolean fromAlarm) {
        mCacheMgr.checkCache();
    }

    public void hideAD() {
        pauseRefreshTimer();
    }

    public abstract DGAdAdapter buildAdapter(String platformId);

    @Override
    public DGAdAdapter adapterForPlatform(String platformId) {
        return buildAdapter(platformId);
    }

    @Override
    public boolean shouldCache(String platformId) {
        // A platform is cached only if this placement's priorities name it, compared ignoring
        // case.
        return DGAdConfig.priorityOfPlatform(mPriorities, platformId) >= 0;
    }

    /**
     * @return the platform's priorities entry, with the token under "token" once one is set, or
     * null when this placement has no entry for the platform
     */
    public Map<String, Object> getPlatformInfo(String platformId) {
        int index = DGAdConfig.priorityOfPlatform(mPriorities, platformId);
        if (index < 0) {
            return null;
        }
        JSONObject entry = mPriorities.optJSONObject(index);
        // A fresh map is built on each call, so adding the token leaves the config's JSON
        // untouched and every adapter gets its own map.
        Map<String, Object> info = new HashMap<>();
        Iterator<String> keys = entry.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            info.put(key, entry.opt(key));
        }
        if (mToken != null) {
            // The token overwrites any "token" key that the priorities entry itself carried.
            info.put("token", mToken);
        }
        return info;
    }

    public void setShouldRefresh(boolean shouldRefresh) {
        mShouldRefresh = shouldRefresh;
    }

    /**
     * (Re)starts the countdown to the next onRefresh, while refresh is on and refresh_secs is set.
     */
    public void startRefreshTimer() {
        // Cancelling first keeps at most one timer pending, so repeated calls do not stack
        // refreshes.
        pauseRefreshTimer();
        if (mShouldRefresh && mRefreshSecs > 0) {
            mRefreshTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    onRefresh(timer);
                }
            }, mRefreshSecs * 1000L);
            mRefreshTimer.scheduleNow();
        }
    }

    public void pauseRefreshTimer() {
        if (mRefreshTimer != null) {
            mRefreshTimer.invalidate();
            mRefreshTimer = null;
        }
    }

    /**
     * Re-arming here makes refresh periodic, each firing scheduling the next. The chain ends after
     * hideAD, or after setShouldRefresh(false), because the next startRefreshTimer then only
     * pauses.
     */
    public void onRefresh(DGAdTimer timer) {
        startRefreshTimer();
    }
}
