/*
 * Converts dips to device pixels for the context's screen density, rounding half up: 50 dips at
 * density 1.5 gives 75 + 0.5, truncated to 75.
 */
package com.ixnotia.admediation.common;

import android.content.Context;

public class DGAdDips {

    public static int dipsToIntPixels(float dips, Context context) {
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
