/*
 * Base for the four kinds of ad adapter. It keeps the platform id and params it was given, and
 * looks up the shared platform instance once, at construction. Subclasses reach that platform
 * through getPlatform() to load or show. A flag, once set by the constructor or by invalidate(),
 * stays set.
 */
package com.ixnotia.admediation;

import java.util.Map;

/**
 * One ad of one platform for one placement. It gets its platform from DGAdConfig; without one it
 * is invalidated at once, which the placements report as ADAPTER_NOT_FOUND.
 */
public abstract class DGAdAdapter {

    private final String mPlatformId;
    private final Map<String, Object> mParams;
    private final DGAdPlatform mPlatform;
    private boolean mInvalidated = false;

    /**
     * @param params the placement's priorities entry for this platform, with the token
     */
    public DGAdAdapter(String platformId, Map<String, Object> params) {
        mPlatformId = platformId;
        mParams = params;
        // getAdPlatform creates each platform at most once per id, so all adapters of one id share
        // it. A null result means the config names no usable class, and getPlatform() then returns
        // null too.
        mPlatform = DGAdConfig.getAdPlatform(platformId);
        if (mPlatform == null) {
            invalidate();
        }
    }

    public String getPlatformId() {
        return mPlatformId;
    }

    public Map<String, Object> getParams() {
        return mParams;
    }

    protected DGAdPlatform getPlatform() {
        return mPlatform;
    }

    public abstract void loadAd();

    /**
     * One-way: no method here clears the flag again.
     */
    public void invalidate() {
        mInvalidated = true;
    }

    public boolean isInvalidated() {
        return mInvalidated;
    }
}
