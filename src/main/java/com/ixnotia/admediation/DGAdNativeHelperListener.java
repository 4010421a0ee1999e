/*
 * Declares a single callback that receives a DGAdNativeHelper.NativeAd on close.
 */
package com.ixnotia.admediation;

public interface DGAdNativeHelperListener {
    void onCloseNative(DGAdNativeHelper.NativeAd nativeAd);
}
