/*
 * Drives full-screen interstitials: showAD pops a ready adapter from the cache manager and tells
 * it to present itself. Load results, display and click events come back through the adapter
 * listener callbacks. Most are passed on to the placement listener; loads and failures also update
 * the cache manager. On dismissal the shown adapter is invalidated and its platform is unblocked
 * in the cache manager.
 */
package com.ixnotia.admediation.placement;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdConfig;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdInterstitialAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public class DGAdInterstitialPlacement extends DGAdPlacement implements DGAdInterstitialAdapter.DGAdInterstitialAdapterLisener {

    /**
     * Reset on each show, so onLeaveApplication does not report a second click after
     * onInterstitialClicked.
     */
    private boolean mClicked = false;

    public DGAdInterstitialPlacement(String placementId) {
        super(placementId);
    }

    @Override
    public void showAD(boolean fromAlarm) {
        // The base class is always given false here, whatever fromAlarm holds.
        super.showAD(false);

        DGAdAdapter cache = getCacheMgr().popCache(true);
        // With no ready adapter nothing is shown and no listener event fires.
        if (null != cache) {
            mClicked = false;
            mCurrentAdpater = cache;
            ((DGAdInterstitialAdapter) cache).showInterstitial();
        }
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platformId) {
        DGAdAdapter adapter = super.adapterForPlatform(platformId);
        // An invalidated adapter, for example one already shown and dismissed, is reported as
        // failed with ADAPTER_NOT_FOUND, and null is returned.
        if (adapter.isInvalidated()) {
            onInterstitialFailed((DGAdInterstitialAdapter) adapter, DGAdErrorCode.ADAPTER_NOT_FOUND);
            adapter = null;
        }

        return adapter;
    }

    @Override
    public DGAdAdapter buildAdapter(String platformId) {
        DGAdConfig.getAdPlatform(platformId);
        Map<String, Object> pParams = getPlatformInfo(platformId);
        // Returns null when there is no platform info for this id.
        return (pParams != null) ? new DGAdInterstitialAdapter(platformId, pParams, this) : null;
    }

    @Override
    public void onInterstitialLoaded(DGAdInterstitialAdapter adapter) {
        DGAdLog.v("onInterstitialLoaded:%s", adapter.getPlatformId());

        getCacheMgr().onCacheLoaded(adapter);

        if (mListener != null)
            mListener.onPlacementFilled(this, adapter.getPlatformId());
    }

    @Override
    public void onInterstitialFailed(DGAdInterstitialAdapter adapter, DGAdErrorCode errorCode) {
        DGAdLog.v("onInterstitialFailed:%s", adapter.getPlatformId());

        getCacheMgr().onCacheFailed(adapter, errorCode);
    }

    @Override
    public void onInterstitialShown(DGAdInterstitialAdapter adapter) {
        DGAdLog.v("onInterstitialShown:%s", adapter.getPlatformId());

        if (mListener != null)
            mListener.onPlacementImpression(this, adapter.getPlatformId());
    }

    @Override
    public void onInterstitialClicked(DGAdInterstitialAdapter adapter) {
        DGAdLog.v("onInterstitialClicked:%s", adapter.getPlatformId());
        mClicked = true;

        if (mListener != null)
            mListener.onPlacementClick(this, adapter.getPlatformId());
    }

    @Override
    public void onLeaveApplication(DGAdInterstitialAdapter adapter) {
        DGAdLog.v("onLeaveApplication:%s", adapter.getPlatformId());

        // Leaving the app counts as a click only if no explicit click was reported for this
        // showing.
        if (!mClicked && mListener != null)
            mListener.onPlacementClick(this, adapter.getPlatformId());
    }

    @Override
    public void onInterstitialDismissed(DGAdInterstitialAdapter adapter) {
        DGAdLog.v("onInterstitialDismissed:%s", adapter.getPlatformId());

        // The shown adapter is single use: it is invalidated and released before the listener
        // hears of the dismissal.
        if (mCurrentAdpater != null) {
            mCurrentAdpater.invalidate();
            mCurrentAdpater = null;
        }

        // Lifts the cache manager's block on this platform id so it can be loaded again.
        getCacheMgr().removeBlock(adapter.getPlatformId());

        if (mListener != null)
            mListener.onInterstitialDismissed(this, adapter.getPlatformId());
    }

    @Override
    public void onInterstitialExpired(DGAdInterstitialAdapter adapter) {
        DGAdLog.v("onInterstitialExpired:%s", adapter.getPlatformId());

        // The cache manager is told the loaded ad is no longer valid.
        getCacheMgr().onCacheExpired(adapter);
    }
}
