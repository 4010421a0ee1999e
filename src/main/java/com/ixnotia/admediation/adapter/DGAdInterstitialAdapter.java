/*
 * Connects an interstitial placement to its platform in two steps. loadAd asks the platform to
 * load for this adapter, and after onInterstitialLoaded, showInterstitial asks the same platform
 * to show it. Load, show, click, dismissal and expiry all come back through the listener given at
 * construction.
 */
package com.ixnotia.admediation.adapter;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public class DGAdInterstitialAdapter extends DGAdAdapter {

    public interface DGAdInterstitialAdapterLisener {
        void onInterstitialLoaded(DGAdInterstitialAdapter adapter);

        void onInterstitialFailed(DGAdInterstitialAdapter adapter, DGAdErrorCode errorCode);

        void onInterstitialShown(DGAdInterstitialAdapter adapter);

        void onInterstitialClicked(DGAdInterstitialAdapter adapter);

        void onLeaveApplication(DGAdInterstitialAdapter adapter);

        void onInterstitialDismissed(DGAdInterstitialAdapter adapter);

        void onInterstitialExpired(DGAdInterstitialAdapter adapter);
    }

    private final DGAdInterstitialAdapterLisener mListener;

    public DGAdInterstitialAdapter(String platformId, Map<String, Object> params, DGAdInterstitialAdapterLisener listener) {
        super(platformId, params);
        mListener = listener;
    }

    public DGAdInterstitialAdapterLisener getListener() {
        return mListener;
    }

    @Override
    public void loadAd() {
        getPlatform().loadInterstitial(this);
    }

    public void showInterstitial() {
        // The platform is handed this adapter to find the ad to show, so the show goes through the
        // same adapter that loaded it.
        getPlatform().showInterstitial(this);
    }
}
