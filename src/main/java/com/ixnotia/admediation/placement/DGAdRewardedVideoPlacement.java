/*
 * Drives rewarded videos: showAD pops a ready adapter from the cache manager and starts playback.
 * Load results and playback events come back through the adapter listener callbacks. Most are
 * forwarded to the placement listener; loads, failures and expiry also update the cache manager.
 * On close the played adapter is invalidated and its platform is unblocked in the cache manager.
 */
package com.ixnotia.admediation.placement;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdConfig;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdRewardedVideoAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public class DGAdRewardedVideoPlacement extends DGAdPlacement implements DGAdRewardedVideoAdapter.DGAdRewardedVideoAdapterListener {

    private boolean mClicked = false;

    public DGAdRewardedVideoPlacement(String placementId) {
        super(placementId);
    }

    @Override
    public void showAD(boolean fromAlarm) {
        // The base class is always given false here, whatever fromAlarm holds.
        super.showAD(false);

        DGAdAdapter cache = getCacheMgr().popCache(true);
        // With no ready adapter nothing plays and no listener event fires.
        if (null != cache) {
            mClicked = false;
            mCurrentAdpater = cache;
            ((DGAdRewardedVideoAdapter) cache).show();
        }
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platformId) {
        DGAdAdapter adapter = super.adapterForPlatform(platformId);
        // An invalidated adapter, for example one already played, is reported as a load failure
        // with ADAPTER_NOT_FOUND, and null is returned.
        if (adapter.isInvalidated()) {
            onRewardedVideoLoadFailure((DGAdRewardedVideoAdapter) adapter, DGAdErrorCode.ADAPTER_NOT_FOUND);
            adapter = null;
        }

        return adapter;
    }

    @Override
    public DGAdAdapter buildAdapter(String platformId) {
        DGAdConfig.getAdPlatform(platformId);
        Map<String, Object> pParams = getPlatformInfo(platformId);
        // Returns null when there is no platform info for this id.
        return (pParams != null) ? new DGAdRewardedVideoAdapter(platformId, pParams, this) : null;
    }

    @Override
    public void onRewardedVideoLoadSuccess(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoLoadSuccess:%s", adapter.getPlatformId());

        getCacheMgr().onCacheLoaded(adapter);
        if (mListener != null)
            mListener.onPlacementFilled(this, adapter.getPlatformId());
    }

    @Override
    public void onRewardedVideoLoadFailure(DGAdRewardedVideoAdapter adapter, DGAdErrorCode error) {
        DGAdLog.v("onRewardedVideoLoadFailure:%s error:%s", adapter.getPlatformId(), error);

        getCacheMgr().onCacheFailed(adapter, error);
    }

    @Override
    public void onRewardedVideoStarted(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoStarted:%s", adapter.getPlatformId());

        if (mListener != null)
            mListener.onPlacementImpression(this, adapter.getPlatformId());
    }

    @Override
    public void onRewardedVideoPlaybackError(DGAdRewardedVideoAdapter adapter, DGAdErrorCode errorCode) {
        DGAdLog.v("onRewardedVideoPlaybackError:%s error:%s", adapter.getPlatformId(), errorCode);

        // A playback error is only forwarded; the adapter stays current until the close callback.
        if (mListener != null) {
            mListener.onRewardedVideoDidFailToPlay(this, adapter.getPlatformId());
        }
    }

    @Override
    public void onRewardedVideoClicked(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoClicked:%s", adapter.getPlatformId());
        mClicked = true;

        if (mListener != null)
            mListener.onPlacementClick(this, adapter.getPlatformId());
    }

    @Override
    public void onRewardedVideoClosed(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoClosed:%s", adapter.getPlatformId());

        // The played adapter is single use: it is invalidated and released before the disappear
        // event is sent.
        if (mCurrentAdpater != null) {
            mCurrentAdpater.invalidate();
            mCurrentAdpater = null;
        }

        // Lifts the cache manager's block on this platform id so a new video can be loaded for it.
        getCacheMgr().removeBlock(adapter.getPlatformId());

        if (mListener != null)
            mListener.onRewardedVideoDidDisappear(this, adapter.getPlatformId());
    }

    @Override
    public void onRewardedVideoCompleted(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoCompleted:%s", adapter.getPlatformId());

        // Completion is reported separately from closing, so a video closed early never raises
        // this event.
        if (mListener != null)
            mListener.onRewardedVideoPlayCompleted(this, adapter.getPlatformId());
    }

    @Override
    public void onRewardedVideoExpired(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoExpired:%s", adapter.getPlatformId());

        // The cache manager is told the loaded video is no longer valid.
        getCacheMgr().onCacheExpired(adapter);
    }
}
