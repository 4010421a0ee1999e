/*
 * Thin wrapper over android.util.Log for the verbose, debug and error levels.
 */
package com.ixnotia.admediation.common;

import android.util.Log;

/**
 * Logging for the whole library, under one tag. A message with arguments is formatted with
 * String.format; one without is logged as it is.
 */
public class DGAdLog {

    public static final String TAG = "DGAdMediation";

    public static void v(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        // Without arguments the text is not formatted, so a message holding a literal % is logged
        // as it is instead of throwing. With arguments, ("x %s", "y") gives "x y".
        return (args.length == 0) ? format : String.format(format, args);
    }
}
