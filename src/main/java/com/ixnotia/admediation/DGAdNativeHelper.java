/*
 * Manages four native ad slots (main, exit, paused and X) as lazily created static NativeAd
 * instances, each with the singleton helper registered as its close listener. The static methods
 * forward placement, rect and show or hide calls to the matching slot. A NativeAd builds an outer
 * container and asks DGAdMediationManager for a cached adapter for its placement. It then renders
 * the ad view into an inner layout, applies a JSON color theme and defers layout to the UI thread.
 * The X slot sits inside an inflated overlay attached to the ad parent; closing it notifies the
 * outer listener, detaches the views and drops the overlay.
 */
package com.ixnotia.admediation;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnotia.admediation.adapter.DGAdNativeAdapter;
import com.ixnotia.admediation.base.R;
import com.ixnotia.admediation.common.DGAdDips;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.natives.DGAdNativeAd;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class DGAdNativeHelper implements DGAdNativeHelperListener {
    // Fallback theme for the X slot when showNativeAdX gets no usable theme; setNativeTheme passes
    // each color through DGAdUtils.colorFromHexRGB, and color_button_pos 1 makes the
    // call-to-action button match its parent's width.
    static final String nativeXTheme = "{\"color_bg\":15790320,\"color_title\":460551,\"color_content\":460551," +
        "\"color_button_bg\":15790320,\"color_button_title\":460551,\"color_button_pos\":1}";

    // Listener of every slot the getters create; each slot getter calls getInstance, so this is
    // set by the time closeNativeAdX dereferences it inside its mNativeAdX check.
    private static DGAdNativeHelper mInstance = null;

    // Slots are created on first access by their getters and kept in these static fields from then
    // on.
    private static NativeAd mNativeAd = null;
    private static NativeAd mNativeAdExit = null;
    private static NativeAd mNativeAdPaused = null;
    private static NativeAd mNativeAdX = null;
    private static RelativeLayout mNativeAdXLayout = null;

    // Outer listener told about closes by onCloseNative and closeNativeAdX; when null, closes are
    // still handled, just without notification.
    private DGAdNativeHelperListener mListener = null;

    // Synchronized so concurrent first calls build only one instance; the slot getters below are
    // not synchronized.
    public static synchronized DGAdNativeHelper getInstance() {
        if (mInstance == null) {
            mInstance = new DGAdNativeHelper();
        }
        return mInstance;
    }

    public DGAdNativeHelperListener getListener() {
        return mListener;
    }

    public void setListener(DGAdNativeHelperListener listener) {
        this.mListener = listener;
    }

    // Managed slot: getAdLayout adds its container to DGAdUtils.getAdParentLayout() the first time
    // it runs.
    public static NativeAd getNativeAd() {
        if (mNativeAd == null) {
            mNativeAd = new NativeAd();
            mNativeAd.setListener(getInstance());
        }
        return mNativeAd;
    }

    public static NativeAd getNativeAdExit() {
        if (mNativeAdExit == null) {
            mNativeAdExit = new NativeAd();
            mNativeAdExit.setListener(getInstance());
        }
        return mNativeAdExit;
    }

    // Created unmanaged, so getAdLayout does not attach its container to the ad parent; the caller
    // must place getAdLayout() in a view hierarchy.
    public static NativeAd getNativeAdPaused() {
        if (mNativeAdPaused == null) {
            mNativeAdPaused = new NativeAd(false);
            mNativeAdPaused.setListener(getInstance());
        }
        return mNativeAdPaused;
    }

    // Unmanaged like the paused slot, but with the close strip enabled; showNativeAdX attaches its
    // container to the overlay from getNativeAdXLayout.
    public static NativeAd getNativeAdX() {
        if (mNativeAdX == null) {
            mNativeAdX = new NativeAd(false);
            mNativeAdX.setEnableClose(true);
            mNativeAdX.setListener(getInstance());
        }
        return mNativeAdX;
    }

    // Inflates the overlay once and adds it to the ad parent; closeNativeAdX removes it and nulls
    // the field, so the next call inflates a new one.
    public static RelativeLayout getNativeAdXLayout() {
        if (mNativeAdXLayout == null) {
            mNativeAdXLayout = (RelativeLayout) LayoutInflater.from(DGAdUtils.getContext()).inflate(R.layout.native_ad_x, null);
            DGAdUtils.getAdParentLayout().addView(mNativeAdXLayout);
        }
        return mNativeAdXLayout;
    }

    public static void setNativeAdPlacement(String placement) {
        getNativeAd().setPlacement(placement);
    }

    public static void setNativeAdPlacementExit(String placement) {
        getNativeAdExit().setPlacement(placement);
    }

    public static void setNativeAdPlacementPaused(String placement) {
        getNativeAdPaused().setPlacement(placement);
    }

    public static void setNativeAdPlacementX(String placement) {
        getNativeAdX().setPlacement(placement);
    }

    // True when the mediation manager holds a cached ad for the slot's placement; the slot is
    // created as a side effect if it did not exist.
    public static boolean hasNativeAd() {
        return getNativeAd().hasNativeAd();
    }
    
    public static boolean hasNativeAdExit() {
        return getNativeAdExit().hasNativeAd();
    }
    
    public static boolean hasNativeAdPaused() {
        return getNativeAdPaused().hasNativeAd();
    }
    
    public static boolean hasNativeAdX() {
        return getNativeAdX().hasNativeAd();
    }
    
    // The y value is taken in OpenGL's bottom-up convention and converted to a top margin by
    // NativeAd.setRect.
    public static void setNativeAdRect(float x, float y, float w, float h) {
        getNativeAd().setRect(x, y, w, h);
    }
    
    public static void setNativeAdRectExit(float x, float y, float w, float h) {
        getNativeAdExit().setRect(x, y, w, h);
    }
    
    public static void setNativeAdRectPaused(float x, float y, float w, float h) {
        getNativeAdPaused().setRect(x, y, w, h);
    }
    
    public static void setNativeAdRectX(float x, float y, float w, float h) {
        getNativeAdX().setRect(x, y, w, h);
    }
    
    // With cached true and an ad view already built, only the token and theme are refreshed;
    // otherwise the old ad is destroyed and a new one is fetched.
    public static void showNativeAd(boolean cached, String theme, String params) {
        getNativeAd().showNativeAd(cached, theme, params);
    }

    // cleanup true destroys the rendered ad and invalidates its adapter; false only hides the
    // container, so a later cached show can reuse the view.
    public static void hideNativeAd(boolean cleanup) {
        getNativeAd().hideNativeAd(cleanup);
    }

    public static void showNativeAdExit(boolean cached, String theme, String params) {
        getNativeAdExit().showNativeAd(cached, theme, params);
    }

    public static void hideNativeAdExit(boolean cleanup) {
        getNativeAdExit().hideNativeAd(cleanup);
    }

    public static void showNativeAdPaused(boolean cached, String theme, String params) {
        getNativeAdPaused().showNativeAd(cached, theme, params);
    }

    public static void hideNativeAdPaused(boolean cleanup) {
        getNativeAdPaused().hideNativeAd(cleanup);
    }
    
    // Does nothing when no ad is cached. The container goes into the overlay only while it has no
    // parent. Because cached is passed as false, every call rebuilds the ad view. A theme of two
    // characters or fewer, such as "{}", falls back to nativeXTheme.
    public static void showNativeAdX(String theme, String params) {
        if (getNativeAdX().hasNativeAd()) {
            if (getNativeAdX().getAdLayout().getParent() == null) {
                getNativeAdXLayout().addView(getNativeAdX().getAdLayout());
            }
            if (theme != null && theme.length() > 2) {
                getNativeAdX().showNativeAd(false, theme, params);
            } else {
                getNativeAdX().showNativeAd(false, nativeXTheme, params);
            }
        }
    }

    // A second call does nothing because the overlay field is null after the first. The listener
    // is notified while the ad still exists; the container is then detached, the ad destroyed, and
    // the overlay removed last.
    public static void closeNativeAdX() {
        if (mNativeAdXLayout != null) {
            if (mNativeAdX != null) {
                if (mInstance.mListener != null) {
                    mInstance.mListener.onCloseNative(mNativeAdX);
                }
                DGAdUtils.removeView(getNativeAdX().getAdLayout());
                mNativeAdX.hideNativeAd(true);
            }
            DGAdUtils.removeView(mNativeAdXLayout);
            mNativeAdXLayout = null;
        }
    }

    // Close-button handler for the slots built by the getters. The X slot goes to closeNativeAdX,
    // which notifies the listener itself. Any other slot is hidden and cleaned up before the outer
    // listener is told, so the listener receives a slot whose ad is already destroyed.
    @Override
    public void onCloseNative(NativeAd native_ad) {
        if (native_ad.equals(mNativeAdX)) {
            closeNativeAdX();
        } else {
            native_ad.hideNativeAd(true);
            if (mListener != null) {
                mListener.onCloseNative(native_ad);
            }
        }
    }

    // One ad slot: an outer container sized by setRect or a default square, an inner layout
    // holding the rendered ad view, and an optional close strip along the top.
    public static class NativeAd {
        /**
         * Margin in dips subtracted from the shorter screen side when no rect has been set.
         */
        private final int SPACE_X = 10;

        /**
         * mAdView, mNativeAd and mAdAdapter are set together in showNativeAd and cleared together
         * in cleanup.
         */
        private View mAdView = null;
        private DGAdNativeAd mNativeAd = null;
        private RelativeLayout mAdLayout = null;
        private RelativeLayout mNativeLayout = null;
        private RelativeLayout.LayoutParams mAdParams = null;
        private ImageButton mCloseBt = null;
        private RelativeLayout mCloseLayout = null;
        private DGAdNativeAdapter mAdAdapter = null;

        /**
         * Key used for the cache lookup, the token and the ad retrieval in DGAdMediationManager; a
         * null placement makes hasNativeAd return false.
         */
        private String mAdPlacement = "native_0";
        private boolean mManaged = true;
        private boolean mEnableClose = false;
        /**
         * Coalesces layout requests, so at most one updateLayout is queued on the UI thread at a
         * time.
         */
        private boolean mNeedsLayout = false;

        private DGAdNativeHelperListener mListener = null;

        public NativeAd() {
            this(true);
        }
        
        /**
         * managed decides whether getAdLayout attaches the container to the shared ad parent.
         */
        public NativeAd(boolean managed) {
            this.mManaged = managed;
        }

        public String getPlacement() {
            return mAdPlacement;
        }

        public void setPlacement(String placement) {
            this.mAdPlacement = placement;
        }

        public void setEnableClose(boolean enable) {
            // Only an actual change schedules a layout pass.
            if (mEnableClose != enable) {
                mEnableClose = enable;
                setNeedsLayout();
            }
        }

        public DGAdNativeHelperListener getListener() {
            return mListener;
        }

        public void setListener(DGAdNativeHelperListener listener) {
            this.mListener = listener;
        }

        public boolean hasNativeAd() {
            return mAdPlacement != null ? DGAdMediationManager.getInstance().hasCached(mAdPlacement) : false;
        }

        public void showNativeAd(boolean cached, String theme, String params) {
            // Creates the container, attaching it when the slot is managed, and shows it even when
            // no ad turns out to be cached.
            getAdLayout().setVisibility(View.VISIBLE);
            if (cached && mAdView != null) {
                // A null or empty params leaves the existing token alone on this reuse path, while
                // the rebuild path below passes params through as given.
                if (params != null && params.isEmpty() == false) {
                    DGAdMediationManager.getInstance().setToken(mAdPlacement, params);
                }
                if (theme != null && theme.length() > 2) {
                    setNativeTheme(theme);
                }
            } else {
                // The previous ad is destroyed before fetching, so a slot holds at most one ad
                // view.
                cleanup();

                DGAdMediationManager.getInstance().setToken(mAdPlacement, params);

                mAdAdapter = DGAdMediationManager.getInstance().getNativeAd(mAdPlacement);
                if (mAdAdapter != null) {
                    mNativeAd = mAdAdapter.getNativeAd();
                    // The view is created against the outer container but added to the inner
                    // native layout below.
                    mAdView = mNativeAd.createAdView(DGAdUtils.getContext(), getAdLayout());
                    mNativeAd.prepare(mAdView);
                    mNativeAd.renderAdView(mAdView);

                    getNativeLayout().addView(mAdView);

                    // The theme is applied only after mAdView exists, because setNativeTheme
                    // returns early without it.
                    if (theme != null && theme.length() > 2) {
                        setNativeTheme(theme);
                    }

                    // Defers sizing of the inner layout and close strip to the UI thread.
                    setNeedsLayout();
                } else {
                    // The container stays visible but empty when nothing is cached.
                    DGAdLog.e("showNativeAd no cache.(%s)", mAdPlacement);
                }
            }
        }
            
        public void hideNativeAd(boolean cleanup) {
            // GONE rather than INVISIBLE, so the hidden container takes no space in its parent.
            getAdLayout().setVisibility(View.GONE);
            if (cleanup) {
                cleanup();
            }
        }

        /**
         * Destroys the ad, detaches its view, then invalidates the adapter; each reference is
         * nulled, so repeated calls do nothing.
         */
        private void cleanup() {
            if (mNativeAd != null) {
                mNativeAd.destroy();
                mNativeAd = null;
            }
            if (mAdView != null) {
                DGAdUtils.removeView(mAdView);
                mAdView = null;
            }
            if (mAdAdapter != null) {
                mAdAdapter.invalidate();
                mAdAdapter = null;
            }
        }

        public void setRect(float x, float y, float w, float h) {
            setRect(x, y, w, h, true);
        }

        /**
         * Width and height are truncated to ints and x becomes the left margin. With opengl true
         * on a screen whose real height is 1920, y = 400 gives topMargin 1520.
         */
        public void setRect(float x, float y, float w, float h, boolean opengl) {
            mAdParams = new RelativeLayout.LayoutParams((int) w, (int) h);
            mAdParams.leftMargin = (int)x;

            if(opengl) { // OpenGL's y axis starts at the bottom of the screen
                Display dp = DGAdUtils.getActivity().getWindowManager().getDefaultDisplay();
                Point pt = new Point();
                // getRealSize, available from API 17, includes system decorations; older devices
                // fall back to getSize.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    dp.getRealSize(pt);
                } else {
                    dp.getSize(pt);
                }

                mAdParams.topMargin = pt.y - (int)y;
            } else {
                mAdParams.topMargin = (int)y;
            }

            // Creates the container if needed and replaces its params; calling this before the
            // first show keeps the default square from being used.
            getAdLayout().setLayoutParams(mAdParams);
            setNeedsLayout();
        }

        /**
         * Each key is applied in its own try, so a bad value for one key is logged and skipped
         * without affecting the others; a theme that is not valid JSON logs the theme and changes
         * nothing.
         */
        public void setNativeTheme(String theme) {
            if (mAdView == null) {
                DGAdLog.e("mAdView is null!");
                return;
            }

            try {
                JSONObject jobj = new JSONObject(theme);
                DGAdLog.d("setNativeTheme:%s", theme);
                View native_view = getNativeAdView();
                if (native_view != null) {
                    if (jobj.has("color_bg")) {
                        try {
                            int color_bg = jobj.getInt("color_bg");
                            // The background goes both to the ad through the native ad wrapper and
                            // to the outer container, so the area around the ad matches.
                            mNativeAd.setBackgroundColor(mAdView, DGAdUtils.colorFromHexRGB(color_bg));
                            getAdLayout().setBackgroundColor(DGAdUtils.colorFromHexRGB(color_bg));
                        } catch (JSONException e) {
                            DGAdLog.e("setNativeTheme:color_bg:%s", e);
                        }
                    }

                    if (jobj.has("color_title")) {
                        try {
                            TextView tv_title = native_view.findViewById(R.id.native_title);
                            if (tv_title != null) {
                                int color_title = jobj.getInt("color_title");
                                tv_title.setTextColor(DGAdUtils.colorFromHexRGB(color_title));
                            } else {
                                DGAdLog.e("native_title not found!");
                            }
                        } catch (JSONException e) {
                            DGAdLog.e("setNativeTheme:color_title:%s", e);
                        }
                    }

                    if (jobj.has("color_content")) {
                        try {
                            TextView tv_text = native_view.findViewById(R.id.native_text);
                            if (tv_text != null) {
                                int color_content= jobj.getInt("color_content");
                                tv_text.setTextColor(DGAdUtils.colorFromHexRGB(color_content));
                            } else {
                                DGAdLog.e("native_text not found!");
                            }
                        } catch (JSONException e) {
                            DGAdLog.e("setNativeTheme:color_content:%s", e);
                        }
                    }

                    if (jobj.has("color_button_bg")) {
                        try {
                            Button bt_cta = native_view.findViewById(R.id.native_cta);
                            if (bt_cta != null) {
                                int color_button_bg = jobj.getInt("color_button_bg");
                                bt_cta.setBackgroundColor(DGAdUtils.colorFromHexRGB(color_button_bg));
                            } else {
                                DGAdLog.e("native_cta not found!");
                            }
                        } catch (JSONException e) {
                            DGAdLog.e("setNativeTheme:color_button_bg:%s", e);
                        }
                    }

                    if (jobj.has("color_button_title")) {
                        try {
                            Button bt_cta = native_view.findViewById(R.id.native_cta);
                            if (bt_cta != null) {
                                int color_button_title = jobj.getInt("color_button_title");
                                bt_cta.setTextColor(DGAdUtils.colorFromHexRGB(color_button_title));
                            } else {
                                DGAdLog.e("native_cta not found!");
                            }
                        } catch (JSONException e) {
                            DGAdLog.e("setNativeTheme:color_button_title:%s", e);
                        }
                    }

                    // Sets the CTA button's width and side: 0 wraps it and aligns it left, 1 makes
                    // it full width with existing rules kept, and any other value wraps it and
                    // aligns it right.
                    if (jobj.has("color_button_pos")) {
                        try {
                            Button bt_cta = native_view.findViewById(R.id.native_cta);
                            if (bt_cta != null) {
                                bt_cta.setGravity(Gravity.CENTER);
                                int color_button_pos = jobj.getInt("color_button_pos");
                                // The cast requires the CTA button's parent to lay it out with
                                // RelativeLayout params; the params object is changed in place.
                                RelativeLayout.LayoutParams params =
                                        (RelativeLayout.LayoutParams) bt_cta.getLayoutParams();
                                if (color_button_pos == 0) {
                                    params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                    params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
                                } else if (color_button_pos == 1) {
                                    params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                                } else {
                                    params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                    params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                                }
                            } else {
                                DGAdLog.e("native_cta not found!");
                            }
                        } catch (JSONException e) {
                            DGAdLog.e("setNativeTheme:color_button_pos:%s", e);
                        }
                    }
                }
            } catch (JSONException e) {
                DGAdLog.e("setNativeTheme:%s", theme);
            }
        }

        /**
         * Centered square sized to the shorter screen side minus SPACE_X dips. On a 1080x1920
         * screen at density 3 that is 1080 - 30 = 1050 pixels per side.
         */
        private RelativeLayout.LayoutParams getDefaultLayoutParams() {
            DisplayMetrics dm = DGAdUtils.getContext().getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            int adw = Math.min(width, height) - DGAdDips.dipsToIntPixels(SPACE_X, DGAdUtils.getContext());
            int adh = adw;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(adw, adh);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            return layoutParams;
        }
        
        /**
         * Built on first use; it takes the params from an earlier setRect, otherwise the default
         * square, which also guarantees mAdParams is non-null afterwards.
         */
        public RelativeLayout getAdLayout() {
            if (mAdLayout == null) {
                mAdLayout = new RelativeLayout(DGAdUtils.getContext());
                mAdLayout.setBackgroundColor(Color.TRANSPARENT);
                if (mManaged) {
                    DGAdUtils.getAdParentLayout().addView(mAdLayout);
                }
                if (mAdParams == null) {
                    mAdParams = getDefaultLayoutParams();
                }
                mAdLayout.setLayoutParams(mAdParams);
            }
            return mAdLayout;
        }

        /**
         * Inner layout filling the container; updateLayout replaces its params when the close
         * strip is shown.
         */
        public RelativeLayout getNativeLayout() {
            if (mNativeLayout == null) {
                mNativeLayout = new RelativeLayout(DGAdUtils.getContext());
                mNativeLayout.setBackgroundColor(Color.TRANSPARENT);
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mNativeLayout.setLayoutParams(param);
                getAdLayout().addView(mNativeLayout);
            }
            return mNativeLayout;
        }

        /**
         * Built only when a layout pass runs with close enabled; the button at the top right calls
         * this slot's listener, which for helper-created slots is the singleton's onCloseNative.
         */
        private RelativeLayout getCloseLayout() {
            if (mCloseLayout == null) {
                mCloseLayout = new RelativeLayout(DGAdUtils.getContext());
                mCloseLayout.setBackgroundColor(Color.TRANSPARENT);
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                mCloseLayout.setLayoutParams(param);

                RelativeLayout.LayoutParams param_close = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                param_close.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                param_close.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                mCloseBt = new ImageButton(DGAdUtils.getContext());
                mCloseBt.setLayoutParams(param_close);
                mCloseBt.setBackgroundResource(R.drawable.ui_x);
                mCloseBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.onCloseNative(NativeAd.this);
                        }
                    }
                });

                mCloseLayout.addView(mCloseBt);
                getAdLayout().addView(mCloseLayout);
            }
            return mCloseLayout;
        }

        /**
         * Returns mAdView when its subtree contains the native_cta id, otherwise the first direct
         * child whose subtree does, falling back to mAdView. It is only called after
         * setNativeTheme has checked mAdView for null, since isNativeAdView dereferences its
         * argument.
         */
        private View getNativeAdView() {
            if (isNativeAdView(mAdView)) {
                DGAdLog.d("getNativeAdView success");
                return mAdView;
            } else if (mAdView instanceof ViewGroup) {
                ViewGroup ad_group = (ViewGroup) mAdView;
                for (int i = 0; i < ad_group.getChildCount(); i++) {
                    View child = ad_group.getChildAt(i);
                    if (isNativeAdView(child)) {
                        DGAdLog.d("getNativeAdView success");
                        return child;
                    }
                }
            }

            return mAdView;
        }

        private boolean isNativeAdView(View view) {
            View ctaView = view.findViewById(R.id.native_cta);
            return ctaView != null;
        }

        private void setNeedsLayout() {
            // The flag is cleared inside the runnable before updateLayout, so updateLayout can
            // queue itself again.
            if (mNeedsLayout == false) {
                mNeedsLayout = true;
                DGAdUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mNeedsLayout = false;
                        updateLayout();
                    }
                });
            }
        }

        private void updateLayout() {
            if (mAdView == null) {
                return;
            }

            if (mEnableClose) {
                RelativeLayout close_layout = getCloseLayout();
                close_layout.setVisibility(View.VISIBLE);
                // The drawable's bounds stay zero until the button has been laid out, so the pass
                // re-queues itself until a height is known.
                int cbt_height = mCloseBt.getBackground().getBounds().height();
                if (cbt_height > 0) {
                    // The inner layout is shrunk by the button height and pushed below it. With a
                    // 600x600 rect and a 60 px button it becomes 600x540 with a top margin of 60.
                    int adw = mAdParams.width;
                    int adh = mAdParams.height;
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adw, adh - cbt_height);
                    params.leftMargin = 0;
                    params.topMargin = cbt_height;
                    getNativeLayout().setLayoutParams(params);
                } else {
                    DGAdLog.d("mCloseBt height == 0, setNeedsLayout.");
                    setNeedsLayout();
                }
            } else {
                // Only hides a strip that already exists and never creates one.
                if (mCloseLayout != null) {
                    mCloseLayout.setVisibility(View.GONE);
                }
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                getNativeLayout().setLayoutParams(param);
            }
        }
    }
}
