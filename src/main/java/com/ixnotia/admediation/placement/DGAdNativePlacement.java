/*
 * Hosts a native ad whose view the ad object itself creates, prepares and renders inside a layout
 * attached to the shared ad parent layout. Adapters report loads and failures through the adapter
 * listener. Each loaded native ad is wired to this object so its impression and click events reach
 * the placement listener. showAD pops a ready adapter and replaces the current ad view.
 * Timer-driven calls keep a view that is already showing.
 */
package com.ixnotia.admediation.placement;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdConfig;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdNativeAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.natives.DGAdNativeAd;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public class DGAdNativePlacement extends DGAdPlacement implements DGAdNativeAdapter.DGAdNativeAdapterListener, DGAdNativeAd.NativeEventListener {

    private View mAdView = null;
    private RelativeLayout mContentLayout = null;
    /**
     * Caller-supplied params, or the default computed the first time the layout is created;
     * getContentLayout applies them.
     */
    private RelativeLayout.LayoutParams mLayoutParams = null;


    public DGAdNativePlacement(String placementId) {
        super(placementId);
    }

    /**
     * Created on first use. The default frame is 75% of the screen width and 50% of its height,
     * centred across and resting on the bottom edge. On a 1080x1920 screen that gives 810x960 px
     * with margins left 135 and top 960.
     */
    public RelativeLayout getContentLayout() {
        if (mContentLayout == null) {
            mContentLayout = new RelativeLayout(DGAdUtils.getContext());

            mContentLayout.setBackgroundColor(Color.TRANSPARENT);
            DGAdUtils.getAdParentLayout().addView(mContentLayout);

            // If setLayoutParams ran first, its params are kept and no default is computed.
            if (mLayoutParams == null) {
                DisplayMetrics metrics = DGAdUtils.getContext().getResources().getDisplayMetrics();
                int nativeWidth = (int)(metrics.widthPixels * 0.75);
                int nativeHeight = (int)(metrics.heightPixels * 0.5);
                int nativeX = (int)((metrics.widthPixels - nativeWidth)* 0.5);
                int nativeY = (metrics.heightPixels - nativeHeight);

                mLayoutParams = new RelativeLayout.LayoutParams(nativeWidth, nativeHeight);
                mLayoutParams.leftMargin = nativeX;
                mLayoutParams.topMargin = nativeY;
            }

            mContentLayout.setLayoutParams(mLayoutParams);
        }

        return mContentLayout;
    }

    public RelativeLayout.LayoutParams getLayoutParams() {
        return mLayoutParams;
    }

    /**
     * Null is ignored. Calling this before the layout exists creates it, and it takes these
     * params.
     */
    public void setLayoutParams(RelativeLayout.LayoutParams layoutParams) {
        if (layoutParams != null) {
            mLayoutParams = layoutParams;
            getContentLayout().setLayoutParams(mLayoutParams);
        }
    }

    /**
     * Hands the caller the next cached adapter directly, bypassing showAD.
     */
    public DGAdNativeAdapter getNativeAd() {
        return (DGAdNativeAdapter) getCacheMgr().popCache(false);
    }

    @Override
    public void showAD(boolean fromAlarm) {
        super.showAD(fromAlarm);

        getContentLayout().setVisibility(View.VISIBLE);

        // On a timer-driven call the ad already on screen stays; only explicit shows or an empty
        // slot take a new ad from the cache.
        if (fromAlarm && mAdView != null) {
            return;
        }

        DGAdNativeAdapter nativeAdapter = (DGAdNativeAdapter) getCacheMgr().popCache(false);
        // If the cache is empty or the adapter holds no ad object, any current view stays as it
        // is.
        if (nativeAdapter != null && nativeAdapter.getNativeAd() != null) {

            if (mAdView != null) {
                DGAdUtils.removeView(mAdView);
                mAdView = null;
            }

            DGAdNativeAd ad = nativeAdapter.getNativeAd();
            // The ad builds its own view against the content layout; prepare comes before
            // renderAdView, and the view is added to the layout last.
            mAdView = ad.createAdView(DGAdUtils.getContext(), this.getContentLayout());
            ad.prepare(mAdView);
            ad.renderAdView(mAdView);

            getContentLayout().addView(mAdView);
        }
    }

    @Override
    public void hideAD() {
        super.hideAD();

        // GONE removes the layout from the parent's measurement as well as hiding it.
        getContentLayout().setVisibility(View.GONE);
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platformId) {
        DGAdAdapter adapter = super.adapterForPlatform(platformId);
        // An invalidated adapter is reported as a load failure with ADAPTER_NOT_FOUND, and null is
        // returned.
        if (adapter.isInvalidated()) {
            onNativeAdFailed((DGAdNativeAdapter)adapter, DGAdErrorCode.ADAPTER_NOT_FOUND);
            adapter = null;
        }

        return adapter;
    }

    @Override
    public DGAdAdapter buildAdapter(String platformId) {
        DGAdConfig.getAdPlatform(platformId);
        Map<String, Object> pParams = getPlatformInfo(platformId);
        // Returns null when there is no platform info for this id.
        return (pParams != null) ? new DGAdNativeAdapter(platformId, pParams, this) : null;
    }

    @Override
    public void onNativeAdLoaded(DGAdNativeAdapter adapter, DGAdNativeAd nativeAd) {
        DGAdLog.v("onNativeAdLoaded:%s", adapter.getPlatformId());

        // The listener is set before the ad enters the cache, so impression and click events from
        // any ad later shown reach onImpression and onClick.
        nativeAd.setNativeEventListener(this);
        getCacheMgr().onCacheLoaded(adapter);

        if (mListener != null)
            mListener.onPlacementFilled(this, adapter.getPlatformId());
    }

    @Override
    public void onNativeAdFailed(DGAdNativeAdapter adapter, DGAdErrorCode error) {
        DGAdLog.v("onNativeAdFailed:%s error:%s", adapter.getPlatformId(), error);

        getCacheMgr().onCacheFailed(adapter, error);
    }

    @Override
    public void onImpression(DGAdNativeAd nativeAd) {
        DGAdLog.v("native onImpression:%s", nativeAd.getPlatformId());

        if (mListener != null)
            mListener.onPlacementImpression(this, nativeAd.getPlatformId());
    }

    @Override
    public void onClick(DGAdNativeAd nativeAd) {
        DGAdLog.v("native onClick:%s", nativeAd.getPlatformId());

        if (mListener != null)
            mListener.onPlacementClick(this, nativeAd.getPlatformId());
    }
}
