/*
 * Wraps a Handler on the main looper around a caller's runnable. The timer passes itself back to
 * the callback, so the callback can read the user info or schedule the timer again.
 */
package com.ixnotia.admediation.common;

import android.os.Handler;
import android.os.Looper;

/**
 * A one-shot timer on the main looper: scheduleNow runs the runnable once, millis later, until
 * invalidate cancels it. The user info travels with the timer to its runnable.
 */
public class DGAdTimer {

    public interface TimerRunnable {
        void run(DGAdTimer timer);
    }

    /**
     * Bound to the main looper whatever thread builds the timer, so the runnable always runs on
     * the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final TimerRunnable mRunnable;
    private final long mMillis;
    private final Object mUserInfo;

    /**
     * One Runnable per timer lets invalidate remove exactly this timer's pending posts, all of
     * them if scheduleNow was called more than once.
     */
    private final Runnable mTask = new Runnable() {
        @Override
        public void run() {
            mRunnable.run(DGAdTimer.this);
        }
    };

    public DGAdTimer(TimerRunnable runnable, long millis) {
        this(runnable, millis, null);
    }

    public DGAdTimer(TimerRunnable runnable, long millis, Object userInfo) {
        mRunnable = runnable;
        mMillis = millis;
        mUserInfo = userInfo;
    }

    public Object getUserInfo() {
        return mUserInfo;
    }

    public void scheduleNow() {
        mHandler.postDelayed(mTask, mMillis);
    }

    public void invalidate() {
        mHandler.removeCallbacks(mTask);
    }
}
