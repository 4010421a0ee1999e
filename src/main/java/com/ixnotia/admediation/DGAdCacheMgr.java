package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdCacheRule;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * The DGAdCacheMgr class controls the ad cache rules and manages the cache
 * lifecycle of DGAdAdapter objects.
 *
 * <p>
 * DGAdCacheMgr has two different cache processing logics, depending on
 * DGAdCacheRule. With DGAdCacheRule.First the platform of highest priority is
 * cached first, and other platforms are tried in turn when it fails. Otherwise
 * all configured platforms are cached at the same time, ordered by priority.
 *
 * @see DGAdAdapter
 */
public class DGAdCacheMgr {

    /**
     * Time to wait for cache callback.
     */
    private static final long TIMEOUT_MILLIS = 3 * 1000;

    /**
     * Time to death the temporary cached.
     */
    private static final long DEATH_TIMEOUT_MILLIS = 60 * 1000;

    /**
     * Delay before a failed load is handled, and between cacheNext attempts.
     */
    private static final long RETRY_MILLIS = 3 * 1000;

    /**
     * Callback from DGAdCacheMgr to its owner.
     */
    public interface DGAdCacheMgrListener {

        /**
         * This method is used to obtain the specified adapter object according
         * to the specified platform ID.
         *
         * @param platformId platform id, such as “gdt”
         * @return 广告数据
         */
        DGAdAdapter adapterForPlatform(String platformId);

        /**
         * DGAdCacheMgr asks whether this platform could request.
         *
         * @param platformId platform id, such as “gdt”
         * @return 是否可以请求广告
         */
        boolean shouldCache(String platformId);
    }

    // 当前轮到的平台优先级下标
    private int mIndex = 0;
    /**
     * Time of the last expiry scan in milliseconds. checkExpired skips calls made within 1000 ms
     * of it.
     */
    private long mLastTimeCheck = 0;
    /**
     * Zero or below turns expiry off.
     */
    private int mExpiredSecs = 0;

    // cache rule
    private DGAdCacheRule mCacheRule = DGAdCacheRule.First;

    // platform priorities config
    private JSONArray mPriorities = null;

    // Cached ad data
    private ArrayList<DGAdAdapter> mCached = new ArrayList<>();
    // Ads waiting for caching
    private ArrayList<DGAdAdapter> mRequests = new ArrayList<>();
    // Blocked platforms
    private ArrayList<String> mBlocks = new ArrayList<>();
    // mNextTimers of Take the lead mode
    private ArrayList<DGAdTimer> mNextTimers = new ArrayList<>();
    // Death timers of requests
    private ArrayList<DGAdTimer> mDeathTimers = new ArrayList<>();
    // Expire times of cached platforms
    private Map<String, Long> mExpires = new HashMap<>();

    // Cache failed timers record
    private Map<String, DGAdTimer> mFailedTimers = new HashMap<>();
    /**
     * While null, cachePlatform never requests, and getPlatformIdFromIndex returns null.
     */
    private DGAdCacheMgrListener mListener = null;
    // Set by destroy; stops the cacheNext retries.
    private boolean mDestroyed = false;

    /**
     * represents the ad expiration obtained from the configuration data.
     * a cached ad is dropped after this time.
     *
     * @return expire time in seconds
     */
    public int getExpiredSecs() {
        return mExpiredSecs;
    }

    public void setExpiredSecs(int expiredSecs) {
        this.mExpiredSecs = expiredSecs;
    }

    public DGAdCacheRule getCacheRule() {
        return mCacheRule;
    }

    public DGAdCacheMgrListener getListener() {
        return mListener;
    }

    public void setListener(DGAdCacheMgrListener listener) {
        this.mListener = listener;
    }

    public DGAdCacheMgr(JSONArray priorities) {
        this(priorities, DGAdCacheRule.First);
    }

    //priorities 平台优先级，cacheRule缓存策略
    public DGAdCacheMgr(JSONArray priorities, DGAdCacheRule cacheRule) {
        mPriorities = priorities;
        mCacheRule = cacheRule;
    }

    public void destroy() {
        mDestroyed = true;
        if (!mNextTimers.isEmpty()) {
            for (DGAdTimer timer : mNextTimers) {
                timer.invalidate();
            }
        }
        if (!mDeathTimers.isEmpty()) {
            for (DGAdTimer timer : mDeathTimers) {
                timer.invalidate();
            }
        }

        if (!mFailedTimers.isEmpty()) {
            Iterator<Map.Entry<String, DGAdTimer>> iter = mFailedTimers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, DGAdTimer> entry = iter.next();
                DGAdTimer timer = entry.getValue();
                timer.invalidate();
            }
        }
        for (DGAdAdapter adapter : mCached) {
            adapter.invalidate();
        }
        for (DGAdAdapter adapter : mRequests) {
            adapter.invalidate();
        }
    }

    /**
     * 缓存中是否有已经缓存的数据
     *
     * @return 缓存中是否有数据
     */
    public boolean hasCached() {
        // Expired ads are dropped before answering, and dropping the last one may start a new
        // load.
        checkExpired();
        return !mCached.isEmpty();
    }

    /**
     * Judges whether the given platform may load data now.
     * <p>
     * The platform must not be cached, not be loading and not be blocked.
     *
     * @param platformId platform
     * @return 是否可以加载此平台的广告内容
     */
    public boolean shouldCachePlatform(String platformId) {
        // isOnCache also runs the expiry check first.
        return (null != platformId) && !isOnCache(platformId) && !isOnRequest(platformId) && !isBlocked(platformId);
    }

    /**
     * Check cached.
     */
    public void checkCache() {
        if (DGAdCacheRule.First == mCacheRule) {
            cacheTop();
        } else {
            cache();
        }
    }

    /**
     * get the ad at the top .
     *
     * @return The ad or null.
     */
    public DGAdAdapter topCache() {
        DGAdAdapter adapter = null;
        if (!mCached.isEmpty()) {
            adapter = mCached.get(0);
        }
        return adapter;
    }

    /**
     * 移除缓存中的广告
     *
     * @param blocked 是否屏蔽该广告的平台
     * @return 移除的广告
     */
    public DGAdAdapter popCache(boolean blocked) {

        DGAdAdapter adapter = null;
        if (!mCached.isEmpty()) {
            adapter = mCached.get(0);
            if (blocked) {
                addBlock(adapter.getPlatformId());
            }
            mCached.remove(0);
            // Under the First rule the top platform is refilled after a pop. Otherwise a new round
            // starts only when the cache is empty and nothing is loading.
            if (DGAdCacheRule.First == mCacheRule) {
                cacheTop();
            } else if (shouldCache()) {
                DGAdUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        DGAdCacheMgr.this.cache();
                    }
                }, 100);
            }
        }
        return adapter;
    }

    /**
     * Add block.
     *
     * @param platformId the platform id
     */
    public void addBlock(String platformId) {
        if (null != platformId) {
            // A duplicate is still added, not rejected.
            if (mBlocks.contains(platformId)) {
                DGAdLog.e("already in block:%s", platformId);
            }
            mBlocks.add(platformId);
        } else {
            DGAdLog.e("can't add block: null");
        }
    }

    /**
     * Remove block data.
     *
     * @param platformId the platform id
     */
    public void removeBlock(String platformId) {
        if (null != platformId) {
            if (!mBlocks.contains(platformId)) {
                DGAdLog.e("can't remove block:%s", platformId);
            }
            // An unblocked platform may be requested right away.
            mBlocks.remove(platformId);
            checkCache();
        } else {
            DGAdLog.e("can't remove block: null");
        }
    }

    /**
     * This callback method is invoked when advertising is loaded.
     *
     * @param adapter Ad adapter
     */
    public void onCacheLoaded(final DGAdAdapter adapter) {
        DGAdLog.v("onCacheLoaded:%s", adapter.getPlatformId());

        DGAdTimer timer = mFailedTimers.get(adapter.getPlatformId());
        if (null != timer) {
            timer.invalidate();
            mFailedTimers.remove(adapter.getPlatformId());
        }
        handleCacheLoaded(adapter);
    }

    /**
     * This callback method is invoked when an advertising load is failed
     *
     * @param adapter 广告适配器
     * @param err     错误码
     */
    public void onCacheFailed(final DGAdAdapter adapter, DGAdErrorCode err) {
        if (null != err) {
            DGAdLog.e(err.toString());
        }
        // The request leaves mRequests at once, so the platform may be requested again before the
        // delayed failure handling runs.
        onCacheFinished(adapter);

        // Failure handling is delayed by RETRY_MILLIS and kept to one timer per platform id. A
        // second failure inside that window schedules nothing, and onCacheLoaded for the same
        // platform cancels the pending timer.
        if (!isOnCache(adapter)) {
            DGAdTimer timer = mFailedTimers.get(adapter.getPlatformId());
            if (null == timer) {
                timer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                    @Override
                    public void run(DGAdTimer timer) {
                        // The entry is removed first, so a later failure of this platform can
                        // schedule a new timer.
                        mFailedTimers.remove(adapter.getPlatformId());
                        if (!isOnCache(adapter)) {
                            handleCacheFailed(adapter);
                            adapter.invalidate();
                        }
                    }
                }, RETRY_MILLIS);
                mFailedTimers.put(adapter.getPlatformId(), timer);
                timer.scheduleNow();
            }
        }
    }

    /**
     * This callback method is invoked when an advertising is expired.
     *
     * @param adapter 广告适配器
     */
    public void onCacheExpired(DGAdAdapter adapter) {
        DGAdLog.v("onCacheExpired:%s", adapter.getPlatformId());
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread. A refill is requested only if this removal left the cache
                // empty.
                removeCache(adapter);
                if (!hasCached()) {
                    checkCache();
                }
            }
        });
    }

    /**
     * 广告加载成功处理方法
     *
     * @param adapter 广告适配器
     */
    void handleCacheLoaded(final DGAdAdapter adapter) {
        pushCache(adapter);
        onCacheFinished(adapter);

        if (mExpiredSecs > 0) {
            // Expiry is keyed by platform id, so a later load of the same platform replaces it.
            // For example, 300 seconds means now + 300000 ms.
            long millis = System.currentTimeMillis() + mExpiredSecs * 1000;
            mExpires.put(adapter.getPlatformId(), millis);
        }
    }

    /**
     * 广告加载失败处理方法
     *
     * @param adapter 广告适配器
     */
    void handleCacheFailed(final DGAdAdapter adapter) {
        if (DGAdCacheRule.First == mCacheRule) {
            // Under the First rule a failed top platform is requested again straight away.
            // cachePlatform still skips it while it is cached, requested or blocked.
            String top = getPlatformIdFromIndex(0);
            if (adapter.getPlatformId().equalsIgnoreCase(top)) {
                cachePlatform(top);
            }

            if (!hasCached()) {
                // The round only advances when nothing is loading, or the single pending request
                // is the top platform.
                if (mRequests.isEmpty() || isOnlyTopRequest()) {
                    cacheNext();
                }
            }
        } else {
            if (shouldCache()) {
                cache();
            }
        }
    }

    void checkExpired() {
        if (mExpiredSecs > 0) {
            long now = System.currentTimeMillis();
            // Expiry scanning runs at most once per second; mLastTimeCheck holds the last scan
            // time.
            if (now - mLastTimeCheck >= 1000) {
                mLastTimeCheck = now;

                // Entries are scanned only while something is cached. An expired entry removes the
                // first cached adapter with that id, ignoring case.
                if (mExpires.size() > 0 && mCached.size() > 0) {
                    Iterator<Map.Entry<String, Long>> iter = mExpires.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, Long> entry = iter.next();
                        Long expTime = entry.getValue();
                        if (expTime <= (now)) {
                            removeCache(entry.getKey());
                            iter.remove();
                        }
                    }

                    // Once every cached ad has expired, loading starts again.
                    if (mCached.size() == 0) {
                        checkCache();
                    }
                }
            }
        }
    }

    void removeCache(String platformId) {
        for (int i = 0; i < mCached.size(); i++) {
            DGAdAdapter adapter = mCached.get(i);
            // platformId must not be null, or equalsIgnoreCase throws NullPointerException.
            if (platformId.equalsIgnoreCase(adapter.getPlatformId())) {
                adapter.invalidate();
                mCached.remove(i);
                break;
            }
        }
    }

    void removeCache(DGAdAdapter adapter) {
        for (int i = 0; i < mCached.size(); i++) {
            DGAdAdapter _adapter = mCached.get(i);
            // Matches by identity, not equals, so only this exact adapter is removed.
            if (_adapter == adapter) {
                adapter.invalidate();
                mCached.remove(i);
                break;
            }
        }
    }

    // 判断是否需要缓存
    boolean shouldCache() {
        // 当有平台正在缓存时不触发缓存
        return !hasCached() && mRequests.isEmpty();
    }

    // 首选缓存下，判断当前缓存操作是不是只有一个显示到缓存队列的平台
    boolean isOnlyTopRequest() {
        // True only under the First rule with exactly one pending request, for the current top
        // platform.
        if (DGAdCacheRule.First == mCacheRule && 1 == mRequests.size()) {
            DGAdAdapter adapter = mRequests.get(0);
            String top = getPlatformIdFromIndex(0);
            if (adapter.getPlatformId().equalsIgnoreCase(top)) {
                return true;
            }
        }
        return false;
    }

    boolean isBlocked(String platformId) {
        for (String p : mBlocks) {
            // Matching ignores case here. removeBlock uses ArrayList.remove, which is
            // case-sensitive and removes one occurrence, so each addBlock needs its own
            // removeBlock.
            if (p.equalsIgnoreCase(platformId)) {
                return true;
            }
        }
        return false;
    }

    boolean isOnCache(String platformId) {
        checkExpired();
        for (DGAdAdapter adapter : mCached) {
            if (adapter.getPlatformId().equalsIgnoreCase(platformId)) {
                return true;
            }
        }
        return false;
    }

    boolean isOnCache(DGAdAdapter adapter) {
        for (DGAdAdapter _adapter : mCached) {
            if (_adapter == adapter) {
                return true;
            }
        }
        return false;
    }

    boolean isOnRequest(String platformId) {
        for (DGAdAdapter adapter : mRequests) {
            if (adapter.getPlatformId().equalsIgnoreCase(platformId)) {
                return true;
            }
        }
        return false;
    }

    void removeTimer(DGAdTimer timer) {
        timer.invalidate();
        mNextTimers.remove(timer);
    }

    void removeDeathTimer(DGAdTimer timer) {
        timer.invalidate();
        mDeathTimers.remove(timer);
    }

    // 车轮战优先平台
    void cacheTop() {
        // The check runs now and again inside cachePlatform when the 100 ms delayed call fires,
        // because state may change in between.
        final String top = getPlatformIdFromIndex(0);
        if (shouldCachePlatform(top)) {
            DGAdUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    cachePlatform(top);
                }
            }, 100);
        }
    }

    // 多源策略缓存开始
    void cache() {
        if (shouldCache()) {
            if (DGAdCacheRule.First == mCacheRule) {
                cacheTop();
            } else {
                // This rule requests every platform the listener accepts. cachePlatform skips ones
                // already cached, requested or blocked. No timers are used, so a request leaves
                // mRequests only through its callback.
                for (int i = 0; i < mPriorities.length(); i++) {
                    JSONObject platform;
                    try {
                        platform = mPriorities.getJSONObject(i);
                        String platformId = platform.getString("platform");
                        if (null != platformId) {
                            if (null != mListener && mListener.shouldCache(platformId)) {
                                cachePlatform(platformId);
                            }
                        }
                    } catch (JSONException e) {
                        DGAdLog.e(e.getLocalizedMessage());
                    }
                }
            }
        }
    }

    // 车轮战下次请求
    void cacheNext() {
        // Wraps to 0, e.g. with 3 priorities mIndex 2 becomes 0. The id found may sit at a later
        // index than mIndex. If it cannot be requested, this reschedules itself every RETRY_MILLIS
        // and advances again each time until some platform is requested, an ad is cached or the
        // manager is destroyed.
        mIndex += 1;
        if (mIndex >= mPriorities.length()) {
            mIndex = 0;
        }
        final String next = getPlatformIdFromIndex(mIndex);
        if (shouldCachePlatform(next)) {
            cachePlatform(next);
        } else {
            DGAdUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (!mDestroyed && !hasCached()) {
                        cacheNext();
                    }
                }
            }, RETRY_MILLIS);
        }
    }

    /**
     * cached the data to cached array, ordered by priority.
     *
     * @param adapter 广告适配器
     */
    void pushCache(DGAdAdapter adapter) {
        // Keeps mCached sorted by priority value, lowest first, so topCache and popCache take
        // index 0. The comparison is strict, so ties go after existing entries. With cached values
        // [1, 3], a new 2 gives [1, 2, 3] and a new 3 goes last.
        int p1 = DGAdConfig.priorityOfPlatform(mPriorities, adapter.getPlatformId());

        for (int i = 0; i < mCached.size(); i++) {
            DGAdAdapter temp = mCached.get(i);
            int p2 = DGAdConfig.priorityOfPlatform(mPriorities, temp.getPlatformId());
            if (p1 < p2) {
                mCached.add(i, adapter);
                return;
            }
        }
        mCached.add(adapter);
    }

    // 缓存结束处理
    void onCacheFinished(DGAdAdapter adapter) {
        //移除加载中
        mRequests.remove(adapter);
        //移除定时器
        for (DGAdTimer timer : mNextTimers) {
            // Next timers carry the platform id as user info and death timers carry the adapter.
            // The break right after removal is required: continuing a for-each after
            // ArrayList.remove throws ConcurrentModificationException.
            String platformId = (String) timer.getUserInfo();
            if (platformId.equalsIgnoreCase(adapter.getPlatformId())) {
                removeTimer(timer);
                break;
            }
        }

        for (DGAdTimer timer : mDeathTimers) {
            DGAdAdapter _adapter = (DGAdAdapter) timer.getUserInfo();
            if (_adapter == adapter) {
                removeDeathTimer(timer);
                break;
            }
        }
    }

    // cache data
    void cachePlatform(final String platformId) {
        if (null != mListener && shouldCachePlatform(platformId)) {
            DGAdLog.v("cachePlatform:%s", platformId);

            final DGAdAdapter adapter = mListener.adapterForPlatform(platformId);
            if (null != adapter) {
                if (DGAdCacheRule.First == mCacheRule) {
                    // Only under the First rule: the 3 s timer moves on to the next platform while
                    // this request keeps running, and the 60 s death timer drops the request from
                    // mRequests so the platform can be asked again.
                    DGAdTimer timer = new DGAdTimer(
                            new DGAdTimer.TimerRunnable() {
                                @Override
                                public void run(DGAdTimer timer) {
                                    onTimeout(timer);
                                }
                            }, TIMEOUT_MILLIS, platformId);
                    mNextTimers.add(timer);
                    timer.scheduleNow();

                    DGAdTimer deathTimer = new DGAdTimer(
                            new DGAdTimer.TimerRunnable() {
                                @Override
                                public void run(DGAdTimer timer) {
                                    onDeathTimeout(timer);
                                }
                            }, DEATH_TIMEOUT_MILLIS, adapter);
                    mDeathTimers.add(deathTimer);
                    deathTimer.scheduleNow();
                }
                // Added to mRequests before loadAd, so a callback fired from inside loadAd still
                // finds it and onCacheFinished removes it; adding it afterwards would leave a
                // finished request listed.
                mRequests.add(adapter);
                adapter.loadAd();
            } else {
                DGAdLog.e("adapterForPlatform %s is null!", platformId);
            }
        }
    }

    // 车轮战轮到下个平台
    void onTimeout(DGAdTimer timer) {
        // The slow request is not cancelled; the next platform is only tried if nothing is cached
        // yet.
        DGAdLog.d("onTimeout:%s", timer.getUserInfo());
        removeTimer(timer);
        if (!hasCached()) {
            cacheNext();
        }
    }

    // request timer
    void onDeathTimeout(DGAdTimer timer) {
        DGAdAdapter adapter = (DGAdAdapter) timer.getUserInfo();
        DGAdLog.d("onDeathTimeout:%s", adapter.getPlatformId());
        // The adapter is not invalidated here. If it still reports a load afterwards,
        // onCacheLoaded will put it in the cache.
        mRequests.remove(adapter);
        removeDeathTimer(timer);

        checkCache();
    }

    /**
     * Searches from index to the end, then from 0 up to index. For 4 entries and index 2 the order
     * is 2, 3, 0, 1. It returns the first id the listener accepts, or null if none is accepted or
     * there is no listener.
     */
    String getPlatformIdFromIndex(int index) {
        if (null != mListener) {
            String platformId;
            int i;
            // bigger
            for (i = index; i < mPriorities.length(); i++) {
                platformId = getPlatformIdByIndex(i);
                if (null == platformId) {
                    continue;
                }

                if (mListener.shouldCache(platformId)) {
                    return platformId;
                }
            }

            // smaller
            for (i = 0; i < index; i++) {
                platformId = getPlatformIdByIndex(i);
                if (null == platformId) {
                    continue;
                }

                if (mListener.shouldCache(platformId)) {
                    return platformId;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Returns null past the end of the array, or when the entry has no "platform" string, after
     * logging the error.
     */
    String getPlatformIdByIndex(int index) {
        String platform = null;
        if (index < mPriorities.length()) {
            try {
                JSONObject json = mPriorities.getJSONObject(index);
                platform = json.getString("platform");
            } catch (JSONException e) {
                DGAdLog.e(e.toString());
            }
        }
        return platform;
    }
}
