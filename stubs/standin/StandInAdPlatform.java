/*
 * STAND-IN: this class stands in for real ad networks (ad platforms), which are not rebuilt here.
 * It reaches no network and fetches nothing: it answers from the unit's params (the placement's
 * priorities entry for the platform), asynchronously on the main looper as a network would.
 *
 * - unit_id: it fills when this is set, and fails with NO_FILL when it is missing or empty;
 * - load_ms: the load's delay (200 ms by default);
 * - expire_secs: a loaded interstitial or rewarded video reports expired after that long (0: never);
 * - video_ms: a rewarded video's length (5000 ms by default);
 * - broken: true: a rewarded video that fails to play.
 *
 * A banner is a TextView showing the unit id. A native ad's title is the unit id, its text the
 * platform id, its call to action "Open". An interstitial or a rewarded video shows a full-screen
 * Dialog holding a TextView with the unit id, whose click reports the click (then leave-application
 * for an interstitial or a banner), and a Button "Close".
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdPlatform;
import com.ixnotia.admediation.adapter.DGAdBannerAdapter;
import com.ixnotia.admediation.adapter.DGAdInterstitialAdapter;
import com.ixnotia.admediation.adapter.DGAdNativeAdapter;
import com.ixnotia.admediation.adapter.DGAdRewardedVideoAdapter;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.natives.DGAdNativeAd;
import com.ixnotia.admediation.type.DGAdErrorCode;

public class StandInAdPlatform implements DGAdPlatform {

    private static final long DEFAULT_LOAD_MS = 200;
    private static final long DEFAULT_VIDEO_MS = 5000;

    @Override
    public void loadBanner(DGAdBannerAdapter adapter) {
        DGAdBannerAdapter.DGAdBannerAdapterListener listener = adapter.getListener();
        load(adapter, () -> {
            TextView banner = new TextView(DGAdUtils.getContext());
            banner.setText(unitId(adapter));
            banner.setOnClickListener(view -> {
                listener.onBannerClicked(adapter);
                listener.onLeaveApplication(adapter);
            });
            listener.onBannerLoaded(adapter, banner);
        }, () -> listener.onBannerFailed(adapter, DGAdErrorCode.NO_FILL));
    }

    @Override
    public void loadInterstitial(DGAdInterstitialAdapter adapter) {
        DGAdInterstitialAdapter.DGAdInterstitialAdapterLisener listener = adapter.getListener();
        load(adapter, () -> {
            listener.onInterstitialLoaded(adapter);
            expireLater(adapter, () -> listener.onInterstitialExpired(adapter));
        }, () -> listener.onInterstitialFailed(adapter, DGAdErrorCode.NO_FILL));
    }

    @Override
    public void loadRewardedVideo(DGAdRewardedVideoAdapter adapter) {
        DGAdRewardedVideoAdapter.DGAdRewardedVideoAdapterListener listener = adapter.getListener();
        load(adapter, () -> {
            listener.onRewardedVideoLoadSuccess(adapter);
            expireLater(adapter, () -> listener.onRewardedVideoExpired(adapter));
        }, () -> listener.onRewardedVideoLoadFailure(adapter, DGAdErrorCode.NO_FILL));
    }

    @Override
    public void loadNativeAd(DGAdNativeAdapter adapter) {
        load(adapter, () -> {
            DGAdNativeAd nativeAd = new DGAdNativeAd(adapter.getPlatformId(), unitId(adapter), adapter.getPlatformId(), "Open");
            adapter.setNativeAd(nativeAd);
            adapter.getListener().onNativeAdLoaded(adapter, nativeAd);
        }, () -> adapter.getListener().onNativeAdFailed(adapter, DGAdErrorCode.NO_FILL));
    }

    @Override
    public void showInterstitial(DGAdInterstitialAdapter adapter) {
        DGAdInterstitialAdapter.DGAdInterstitialAdapterLisener listener = adapter.getListener();
        showDialog(adapter, () -> {
            listener.onInterstitialClicked(adapter);
            listener.onLeaveApplication(adapter);
        }, () -> listener.onInterstitialDismissed(adapter));
        listener.onInterstitialShown(adapter);
    }

    @Override
    public void showRewardedVideo(DGAdRewardedVideoAdapter adapter) {
        DGAdRewardedVideoAdapter.DGAdRewardedVideoAdapterListener listener = adapter.getListener();
        DGAdTimer played = new DGAdTimer(timer -> listener.onRewardedVideoCompleted(adapter),
                number(adapter, "video_ms", DEFAULT_VIDEO_MS));
        showDialog(adapter, () -> listener.onRewardedVideoClicked(adapter), () -> {
            played.invalidate();
            listener.onRewardedVideoClosed(adapter);
        });
        if (Boolean.TRUE.equals(adapter.getParams().get("broken"))) {
            listener.onRewardedVideoPlaybackError(adapter, DGAdErrorCode.PLAYBACK_ERROR);
        } else {
            listener.onRewardedVideoStarted(adapter);
            played.scheduleNow();
        }
    }

    private void load(DGAdAdapter adapter, Runnable filled, Runnable failed) {
        DGAdUtils.runOnUIThread(unitId(adapter).isEmpty() ? failed : filled, number(adapter, "load_ms", DEFAULT_LOAD_MS));
    }

    private void expireLater(DGAdAdapter adapter, Runnable expired) {
        long secs = number(adapter, "expire_secs", 0);
        if (secs > 0) {
            DGAdUtils.runOnUIThread(() -> {
                if (!adapter.isInvalidated()) {
                    expired.run();
                }
            }, secs * 1000);
        }
    }

    private void showDialog(DGAdAdapter adapter, Runnable clicked, Runnable closed) {
        Activity activity = DGAdUtils.getActivity();
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);

        TextView ad = new TextView(activity);
        ad.setText(unitId(adapter));
        ad.setOnClickListener(view -> clicked.run());
        content.addView(ad, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(view -> {
            dialog.dismiss();
            closed.run();
        });
        content.addView(close);

        dialog.setContentView(content);
        dialog.show();
    }

    private static String unitId(DGAdAdapter adapter) {
        Object unitId = adapter.getParams().get("unit_id");
        return (unitId == null) ? "" : unitId.toString();
    }

    private static long number(DGAdAdapter adapter, String key, long defaultValue) {
        Object value = adapter.getParams().get(key);
        return (value instanceof Number) ? ((Number) value).longValue() : defaultValue;
    }
}
