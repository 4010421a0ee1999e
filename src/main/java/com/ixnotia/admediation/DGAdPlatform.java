/*
 * Each load method starts loading for the adapter it is given and answers later through that
 * adapter's getListener(). The two show methods act on an adapter that this platform has already
 * loaded. One instance is shared by every adapter and placement that names its platform id.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.adapter.DGAdBannerAdapter;
import com.ixnotia.admediation.adapter.DGAdInterstitialAdapter;
import com.ixnotia.admediation.adapter.DGAdNativeAdapter;
import com.ixnotia.admediation.adapter.DGAdRewardedVideoAdapter;

/**
 * The code of one ad platform (ad network). DGAdConfig creates one instance for each platform id,
 * from the class that the config names for it. It loads the ad of each adapter that it is handed,
 * with the unit's params from DGAdAdapter.getParams(), shows a loaded interstitial or rewarded
 * video, and reports back through the adapter's listener.
 */
public interface DGAdPlatform {

    void loadBanner(DGAdBannerAdapter adapter);

    void loadInterstitial(DGAdInterstitialAdapter adapter);

    void loadRewardedVideo(DGAdRewardedVideoAdapter adapter);

    /**
     * On success the platform hands the ad to DGAdNativeAdapter.setNativeAd before it reports it.
     */
    void loadNativeAd(DGAdNativeAdapter adapter);

    void showInterstitial(DGAdInterstitialAdapter adapter);

    void showRewardedVideo(DGAdRewardedVideoAdapter adapter);
}
