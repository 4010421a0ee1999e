/*
 * Connects a native placement to its platform and also holds the resulting ad. The platform stores
 * the ad with setNativeAd before it calls onNativeAdLoaded, so the ad can be read from the adapter
 * as well as from the callback argument.
 */
package com.ixnotia.admediation.adapter;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.natives.DGAdNativeAd;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public class DGAdNativeAdapter extends DGAdAdapter {

    public interface DGAdNativeAdapterListener {
        void onNativeAdLoaded(DGAdNativeAdapter adapter, DGAdNativeAd nativeAd);

        void onNativeAdFailed(DGAdNativeAdapter adapter, DGAdErrorCode error);
    }

    private final DGAdNativeAdapterListener mListener;
    private DGAdNativeAd mNativeAd = null;

    public DGAdNativeAdapter(String platformId, Map<String, Object> params, DGAdNativeAdapterListener listener) {
        super(platformId, params);
        mListener = listener;
    }

    public DGAdNativeAdapterListener getListener() {
        return mListener;
    }

    @Override
    public void loadAd() {
        getPlatform().loadNativeAd(this);
    }

    /**
     * The loaded ad, or null before the platform has loaded one.
     */
    public DGAdNativeAd getNativeAd() {
        return mNativeAd;
    }

    /**
     * Setting an ad again replaces the earlier one without calling its destroy.
     */
    public void setNativeAd(DGAdNativeAd nativeAd) {
        mNativeAd = nativeAd;
    }
}
