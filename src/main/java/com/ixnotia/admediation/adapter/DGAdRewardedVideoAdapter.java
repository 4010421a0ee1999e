/*
 * Connects a rewarded-video placement to its platform. loadAd asks for a load, and show asks the
 * same platform to play the loaded video. The platform reports load results, playback start,
 * playback errors, clicks, close, completion and expiry through the listener given at
 * construction.
 */
package com.ixnotia.admediation.adapter;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public class DGAdRewardedVideoAdapter extends DGAdAdapter {

    public interface DGAdRewardedVideoAdapterListener {
        void onRewardedVideoLoadSuccess(DGAdRewardedVideoAdapter adapter);

        void onRewardedVideoLoadFailure(DGAdRewardedVideoAdapter adapter, DGAdErrorCode error);

        void onRewardedVideoStarted(DGAdRewardedVideoAdapter adapter);

        void onRewardedVideoPlaybackError(DGAdRewardedVideoAdapter adapter, DGAdErrorCode errorCode);

        void onRewardedVideoClicked(DGAdRewardedVideoAdapter adapter);

        void onRewardedVideoClosed(DGAdRewardedVideoAdapter adapter);

        void onRewardedVideoCompleted(DGAdRewardedVideoAdapter adapter);

        void onRewardedVideoExpired(DGAdRewardedVideoAdapter adapter);
    }

    private final DGAdRewardedVideoAdapterListener mListener;

    public DGAdRewardedVideoAdapter(String platformId, Map<String, Object> params, DGAdRewardedVideoAdapterListener listener) {
        super(platformId, params);
        mListener = listener;
    }

    public DGAdRewardedVideoAdapterListener getListener() {
        return mListener;
    }

    @Override
    public void loadAd() {
        getPlatform().loadRewardedVideo(this);
    }

    /**
     * Named show, unlike showInterstitial on the interstitial adapter. Either way the platform
     * gets this adapter, so it must be the adapter that loaded the video.
     */
    public void show() {
        getPlatform().showRewardedVideo(this);
    }
}
