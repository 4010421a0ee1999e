/*
 * Holds the title, body text and call to action of one native ad, and builds its view in steps the
 * caller drives. createAdView inflates the layout without attaching it. prepare wires clicks and
 * the one-time impression onto that view, and renderAdView fills in the texts. Events go to the
 * NativeEventListener, which destroy removes.
 */
package com.ixnotia.admediation.natives;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnotia.admediation.base.R;

/**
 * A loaded native ad: the texts that its platform gives, and the view that shows them.
 */
public class DGAdNativeAd {

    public interface NativeEventListener {
        void onImpression(DGAdNativeAd nativeAd);

        void onClick(DGAdNativeAd nativeAd);
    }

    private final String mPlatformId;
    private final String mTitle;
    private final String mText;
    private final String mCallToAction;
    private NativeEventListener mListener = null;
    /**
     * Set on the first reported impression and never reset, so attaching the view again reports
     * nothing more.
     */
    private boolean mImpressed = false;

    public DGAdNativeAd(String platformId, String title, String text, String callToAction) {
        mPlatformId = platformId;
        mTitle = title;
        mText = text;
        mCallToAction = callToAction;
    }

    public String getPlatformId() {
        return mPlatformId;
    }

    public void setNativeEventListener(NativeEventListener listener) {
        mListener = listener;
    }

    public View createAdView(Context context, ViewGroup parent) {
        // attachToRoot is false, so parent only supplies layout params. The caller adds the view
        // itself, and that attach is what prepare's impression check waits for.
        return LayoutInflater.from(context).inflate(R.layout.native_ad, parent, false);
    }

    /**
     * A click on the view or its call to action reports onClick; the impression is reported once,
     * when the view is attached to a window while it is shown.
     */
    public void prepare(View adView) {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onClick(DGAdNativeAd.this);
                }
            }
        };
        adView.setOnClickListener(clickListener);
        // The call-to-action view gets the same listener because a clickable child takes its own
        // clicks instead of passing them to adView.
        adView.findViewById(R.id.native_cta).setOnClickListener(clickListener);

        adView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // isShown needs the view and all its ancestors visible, so a view attached while
                // hidden reports no impression until it is attached again. With no listener the
                // flag stays unset, so an impression can still be reported once a listener is set.
                if (!mImpressed && view.isShown() && mListener != null) {
                    mImpressed = true;
                    mListener.onImpression(DGAdNativeAd.this);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * Each of these ids must exist in the inflated view as a TextView or a subclass of it.
     */
    public void renderAdView(View adView) {
        ((TextView) adView.findViewById(R.id.native_title)).setText(mTitle);
        ((TextView) adView.findViewById(R.id.native_text)).setText(mText);
        ((TextView) adView.findViewById(R.id.native_cta)).setText(mCallToAction);
    }

    public void setBackgroundColor(View adView, int color) {
        adView.setBackgroundColor(color);
    }

    /**
     * A destroyed ad reports nothing more.
     */
    public void destroy() {
        // Clearing the listener turns later clicks and impressions into no-ops; the listeners that
        // prepare set stay on the view.
        mListener = null;
    }
}
