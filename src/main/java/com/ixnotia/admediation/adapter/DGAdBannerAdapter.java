/*
 * Connects a banner placement to its platform. loadAd hands this adapter to the platform's
 * loadBanner. The platform reports the loaded view, a failure or user events through the listener
 * passed in at construction, which getListener exposes.
 */
package com.ixnotia.admediation.adapter;

import android.view.View;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public class DGAdBannerAdapter extends DGAdAdapter {

    public interface DGAdBannerAdapterListener {
        void onBannerLoaded(DGAdBannerAdapter adapter, View bannerView);

        void onBannerFailed(DGAdBannerAdapter adapter, DGAdErrorCode error);

        void onBannerExpanded(DGAdBannerAdapter adapter);

        void onBannerCollapsed(DGAdBannerAdapter adapter);

        void onBannerClicked(DGAdBannerAdapter adapter);

        void onLeaveApplication(DGAdBannerAdapter adapter);
    }

    private final DGAdBannerAdapterListener mListener;

    public DGAdBannerAdapter(String platformId, Map<String, Object> params, DGAdBannerAdapterListener listener) {
        super(platformId, params);
        mListener = listener;
    }

    public DGAdBannerAdapterListener getListener() {
        return mListener;
    }

    @Override
    public void loadAd() {
        // getPlatform() is null when the platform could not be created, so this call needs an
        // adapter that was not invalidated at construction.
        getPlatform().loadBanner(this);
    }
}
