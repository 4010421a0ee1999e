/*
 * Shows a fixed-size banner in a lazily created layout that is attached to the shared ad parent
 * layout, and swaps in a fresh banner on each refresh tick. Banner adapters report back through
 * the listener callbacks: a loaded view is parked in mBannerViews under its platform id, and the
 * cache manager is told the adapter is ready. showContentView then pops a ready adapter, takes its
 * parked view and replaces the visible one. mShown ties showAD and hideAD to the refresh timer, so
 * a hidden banner pauses refreshing and showing it again resumes it.
 */
package com.ixnotia.admediation.placement;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdConfig;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdBannerAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdAnchor;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.HashMap;
import java.util.Map;

/**
 * Extends the base placement and also acts as the callback target for every banner adapter it
 * builds.
 */
public class DGAdBannerPlacement extends DGAdPlacement implements DGAdBannerAdapter.DGAdBannerAdapterListener {

    private View mContentView = null;
    private RelativeLayout mContentLayout = null;
    /**
     * Views delivered by adapters that are waiting to be shown, one per platform id; a later load
     * for the same platform replaces the earlier view.
     */
    private Map<String, View> mBannerViews = new HashMap<String, View>();

    /**
     * True between showAD and hideAD, so repeated show or hide calls do not restart or pause the
     * timer twice.
     */
    private boolean mShown = false;
    /**
     * Reset for each banner put on screen, so one ad reports at most one click through
     * onBannerClicked and onLeaveApplication.
     */
    private boolean mClicked = false;
    /**
     * RelativeLayout rule verbs for the vertical and horizontal anchor; the default places the
     * banner bottom-right.
     */
    private int mLayoutV = RelativeLayout.ALIGN_PARENT_BOTTOM;
    private int mLayoutH = RelativeLayout.ALIGN_PARENT_RIGHT;

    public DGAdBannerPlacement(String placementId) {
        super(placementId);

        // Banners rotate, so the base placement is asked to run its refresh timer.
        setShouldRefresh(true);
    }

    /**
     * Created on first use and then reused. If no ad parent layout exists yet, the error is logged
     * and the layout is returned unattached, so nothing it holds will be visible.
     */
    public RelativeLayout getContentLayout() {
        if (mContentLayout == null) {
            Context ctx = DGAdUtils.getContext();
            mContentLayout = new RelativeLayout(ctx);
            mContentLayout.setLayoutParams(getLayoutParams());

            RelativeLayout adParentLayout = DGAdUtils.getAdParentLayout();
            if (adParentLayout != null) {
                adParentLayout.addView(mContentLayout);
            } else {
                DGAdLog.e("adParentLayout is null!");
            }
        }

        return mContentLayout;
    }

    /**
     * Size is fixed at 320x50 dp and converted to pixels for the current display; at density 2.0
     * that gives 640x100 px.
     */
    protected RelativeLayout.LayoutParams getLayoutParams() {
        Context ctx = DGAdUtils.getContext();

        int dpW = 320;
        int dpH = 50;
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpW, ctx.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpH, ctx.getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(width, height);
        // The one-argument addRule anchors the rule to the parent, the same as passing
        // RelativeLayout.TRUE.
        adParams.addRule(mLayoutV);
        adParams.addRule(mLayoutH, RelativeLayout.TRUE);

        return adParams;
    }

    /**
     * A Left anchor maps to the parent's left edge and Center to CENTER_IN_PARENT; any other
     * anchor, null included, keeps the right edge.
     */
    public void setPosition(boolean isTop, DGAdAnchor anchor) {
        int layoutV = isTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM;

        int layoutH = RelativeLayout.ALIGN_PARENT_RIGHT;
        if (DGAdAnchor.Left == anchor)
            layoutH = RelativeLayout.ALIGN_PARENT_LEFT;
        else if (DGAdAnchor.Center == anchor)
            layoutH = RelativeLayout.CENTER_IN_PARENT;

        // Layout params are rebuilt only when a rule actually changes, so calling this again with
        // the same position does nothing.
        if (mLayoutV != layoutV || mLayoutH != layoutH) {
            mLayoutV = layoutV;
            mLayoutH = layoutH;

            getContentLayout().setLayoutParams(getLayoutParams());
        }
    }

    @Override
    public void showAD(boolean fromAlarm) {
        super.showAD(fromAlarm);

        if (!mShown) {
            mShown = true;
            getContentLayout().setVisibility(View.VISIBLE);

            // On the first show nothing is on screen yet, so a cached banner is shown at once;
            // otherwise the existing banner stays and only the refresh timer restarts.
            if (mContentView == null)
                showContentView();
            else
                startRefreshTimer();
        }
    }

    @Override
    public void hideAD() {
        // Uses INVISIBLE, not GONE, so the layout keeps its place in the parent while hidden.
        if (mShown) {
            mShown = false;
            getContentLayout().setVisibility(View.INVISIBLE);

            pauseRefreshTimer();
        }
    }

    @Override
    public void onRefresh(DGAdTimer timer) {
        super.onRefresh(timer);

        // Without a ready cache the current banner stays up until a later tick finds one.
        if (this.hasCached())
            this.showContentView();
    }

    @Override
    public DGAdAdapter buildAdapter(String platformId) {
        DGAdConfig.getAdPlatform(platformId);
        Map<String, Object> pParams = getPlatformInfo(platformId);
        // Returns null when there is no platform info for this id, so no adapter is built.
        return (pParams != null) ? new DGAdBannerAdapter(platformId, pParams, this) : null;
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platformId) {
        DGAdAdapter adapter = super.adapterForPlatform(platformId);
        // An adapter that was invalidated, for example one already shown, is reported as a load
        // failure with ADAPTER_NOT_FOUND and is not handed back.
        if (adapter.isInvalidated()) {
            onBannerFailed((DGAdBannerAdapter) adapter, DGAdErrorCode.ADAPTER_NOT_FOUND);
            adapter = null;
        }

        return adapter;
    }

    protected void showContentView() {
        DGAdLog.v("showContentView");
        DGAdAdapter cache = getCacheMgr().popCache(false);
        if (cache == null) {
            DGAdLog.d("showContentView no cache!");
            return;
        }

        View bannerView = mBannerViews.get(cache.getPlatformId());
        // A cache entry with no parked view cannot be displayed, so the adapter is invalidated and
        // the current banner is left in place.
        if (bannerView == null) {
            DGAdLog.e("%s: get bannerView is null!", cache.getPlatformId());
            cache.invalidate();
            return;
        }

        // The previous adapter is invalidated and its view removed before the new one is
        // installed, so only one banner sits in the layout at a time.
        if (mCurrentAdpater != null)
            mCurrentAdpater.invalidate();

        if (mContentView != null)
            DGAdUtils.removeView(mContentView);

        mClicked = false;
        mCurrentAdpater = cache;
        mContentView = bannerView;
        getContentLayout().addView(mContentView);
        // The parked entry is dropped once the view is on screen, so the same view is never added
        // twice.
        mBannerViews.remove(cache.getPlatformId());

        // Restarting the timer gives each new banner a full refresh interval.
        startRefreshTimer();
        if (mListener != null)
            mListener.onPlacementImpression(this, cache.getPlatformId());
    }

    @Override
    public void onBannerLoaded(DGAdBannerAdapter adapter, View bannerView) {
        DGAdLog.v("onBannerLoaded:%s", adapter.getPlatformId());

        // The view must be stored before the cache is marked loaded, because showContentView looks
        // it up by platform id.
        mBannerViews.put(adapter.getPlatformId(), bannerView);
        getCacheMgr().onCacheLoaded(adapter);

        // Covers a load that finishes after showAD found no cache: the banner appears as soon as
        // it arrives.
        if (mShown && mContentView == null)
            showContentView();

        if (mListener != null)
            mListener.onPlacementFilled(this, adapter.getPlatformId());
    }

    @Override
    public void onBannerFailed(DGAdBannerAdapter adapter, DGAdErrorCode error) {
        DGAdLog.v("onBannerFailed:%s", adapter.getPlatformId());

        getCacheMgr().onCacheFailed(adapter, error);
    }

    @Override
    public void onBannerExpanded(DGAdBannerAdapter adapter) {
        DGAdLog.v("onBannerExpanded:%s", adapter.getPlatformId());
    }

    @Override
    public void onBannerCollapsed(DGAdBannerAdapter adapter) {
        DGAdLog.v("onBannerCollapsed:%s", adapter.getPlatformId());
    }

    @Override
    public void onBannerClicked(DGAdBannerAdapter adapter) {
        DGAdLog.v("onBannerClicked:%s", adapter.getPlatformId());
        mClicked = true;
        if (mListener != null)
            mListener.onPlacementClick(this, adapter.getPlatformId());
    }

    @Override
    public void onLeaveApplication(DGAdBannerAdapter adapter) {
        DGAdLog.v("onLeaveApplication:%s", adapter.getPlatformId());
        // Some platforms report only leaving the app, so that is counted as the click unless a
        // click was already reported for this banner.
        if (!mClicked && mListener != null)
            mListener.onPlacementClick(this, adapter.getPlatformId());
    }
}
