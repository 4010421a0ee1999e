/*
 * Drives a placement's cache manager on Robolectric's paused main looper. Each test builds one
 * placement from a JSON config through AdTestSupport.init, advances the clock with idle, and then
 * reads or pops the top of the cache. The priorities entries carry the params the platform answers
 * from: unit_id decides fill or failure, and load_ms or expire_secs set the timings the assertions
 * are pitched against. Together the tests cover the rule used when cache_rule is absent (the tests
 * call it first), the All rule, both kinds of expiry, and missing platforms and placements.
 */
package com.ixnotia.admediation;

import static com.ixnotia.admediation.AdTestSupport.idle;
import static com.ixnotia.admediation.AdTestSupport.init;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.ixnotia.admediation.common.DGAdLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DGAdCacheMgrTest {

    /**
     * Looks the manager up afresh on each call, so a second init within one test is seen.
     */
    private static DGAdCacheMgr cacheMgr(String placementId) {
        return DGAdMediationManager.getInstance().getPlacement(placementId).getCacheMgr();
    }

    private static String top(String placementId) {
        // Gives the top adapter's platform id, or null when nothing is cached, so assertions can
        // compare plain strings.
        DGAdAdapter top = cacheMgr(placementId).topCache();
        return (top == null) ? null : top.getPlatformId();
    }

    @Test
    public void firstRuleMovesOnFromAFailingTopPlatform() throws Exception {
        init("{'id':'p','type':'interstitial','priorities':[{'platform':'net_a','unit_id':''},"
                + "{'platform':'net_b','unit_id':'b-1'}]}");
        // net_a fails at once on its empty unit_id, yet nothing is cached at 3000 ms; net_b is
        // cached only by 4000 ms.
        idle(3000);
        assertNull(top("p"));
        idle(1000);
        assertEquals("net_b", top("p"));
    }

    @Test
    public void firstRuleAsksTheNextAfterThreeSecondsAndTheTopAgainAfterAPop() throws Exception {
        init("{'id':'p','type':'interstitial','priorities':[{'platform':'net_a','unit_id':'a-1','load_ms':5000},"
                + "{'platform':'net_b','unit_id':'b-1'}]}");
        // net_a takes 5000 ms, so net_b is asked at the 3 s mark and fills 200 ms later: 3050 ms
        // still finds nothing and 3350 ms finds net_b.
        idle(3050);
        assertNull(top("p"));
        idle(300);
        assertEquals("net_b", top("p"));
        // At 5350 ms net_a has filled and sits above net_b, because the top follows priority
        // rather than arrival.
        idle(2000);
        assertEquals("net_a", top("p"));

        // Popping net_a leaves net_b on top and asks net_a again, and that 5000 ms load is done
        // within the next 5200 ms.
        assertEquals("net_a", cacheMgr("p").popCache(false).getPlatformId());
        assertEquals("net_b", top("p"));
        idle(5200);
        assertEquals("net_a", top("p"));
    }

    @Test
    public void firstRuleStopsRetryingOnceAnAdIsCachedOrTheCacheIsDestroyed() throws Exception {
        init("{'id':'p','type':'interstitial','priorities':[{'platform':'net_a','unit_id':'a-1','load_ms':5000}]}");
        idle(6500);
        assertEquals("net_a", top("p"));
        // getNextScheduledTaskTime gives Duration.ZERO when no task waits, so once net_a is cached
        // no retry timer is left running.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        init("{'id':'p','type':'interstitial','priorities':[{'platform':'net_a','unit_id':'a-1','load_ms':60000}]}");
        idle(4000);
        cacheMgr("p").destroy();
        // The slow load was queued 60000 ms after init and about 14000 ms have passed, so it lies
        // some 46000 ms ahead; the check passes only if destroy left no earlier timer behind.
        idle(10000);
        // Only the stand-in's slow load is left.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 40000);
    }

    @Test
    public void allRuleAsksEveryPlatformAtOnceAndKeepsPriorityOrder() throws Exception {
        init("{'id':'p','type':'interstitial','cache_rule':'All','priorities':["
                + "{'platform':'net_a','unit_id':'a-1','load_ms':900},{'platform':'net_b','unit_id':'b-1','load_ms':500},"
                + "{'platform':'net_c','unit_id':'c-1','load_ms':100}]}");
        // Every platform is asked at once, so at 150 ms only net_c, with its 100 ms load, has
        // filled and is on top.
        idle(150);
        assertEquals("net_c", top("p"));
        idle(850);
        // By 1000 ms all three have filled in the order c, b, a, yet pops come in priority order
        // a, b, c.
        assertEquals("net_a", cacheMgr("p").popCache(false).getPlatformId());
        assertEquals("net_b", cacheMgr("p").popCache(false).getPlatformId());
        assertEquals("net_c", cacheMgr("p").popCache(false).getPlatformId());
    }

    @Test
    public void expiredSecsDropsTheAdAndLoadsAnother() throws Exception {
        init("{'id':'p','type':'interstitial','expired_secs':5,'priorities':[{'platform':'net_a','unit_id':'a-1'}]}");
        // net_a fills within the first second; with expired_secs 5 it is gone by 6000 ms, and a
        // new ad is cached by 6500 ms.
        idle(1000);
        assertTrue(cacheMgr("p").hasCached());
        idle(5000);
        assertFalse(cacheMgr("p").hasCached());
        idle(500);
        assertTrue(cacheMgr("p").hasCached());
    }

    @Test
    public void thePlatformsOwnExpiryDropsThatAdAndLoadsAnother() throws Exception {
        init("{'id':'p','type':'interstitial','priorities':[{'platform':'net_a','unit_id':'a-1','expire_secs':2}]}");
        idle(1000);
        DGAdAdapter first = cacheMgr("p").topCache();
        // The platform reports expiry 2 s after the fill at 200 ms, that is at 2200 ms. 2350 ms
        // falls inside the 200 ms reload, so the cache is empty and the old adapter invalidated;
        // by 2700 ms a new adapter is on top.
        idle(1350);
        assertFalse(cacheMgr("p").hasCached());
        assertTrue(first.isInvalidated());
        idle(350);
        assertNotSame(first, cacheMgr("p").topCache());
    }

    @Test
    public void aMissingPlatformClassIsReportedAndTheNextIsCached() throws Exception {
        init("{'id':'p','type':'native','priorities':[{'platform':'net_bad','unit_id':'x-1'},"
                + "{'platform':'net_a','unit_id':'a-1'}]}");
        // net_bad names no platform class that can be loaded. ADAPTER_NOT_FOUND is logged under
        // DGAdLog.TAG and net_a is cached by 4000 ms, as in the first test.
        idle(4000);
        assertEquals("net_a", top("p"));
        assertTrue(ShadowLog.getLogsForTag(DGAdLog.TAG).stream().anyMatch(log -> log.msg.equals("ADAPTER_NOT_FOUND")));
    }

    @Test
    public void aPlacementThatTheConfigLacksHasNoAd() throws Exception {
        init("{'id':'p','type':'native','priorities':[{'platform':'net_a','unit_id':'a-1'}]}");
        idle(1000);
        // Neither call throws for an id that is missing from the config: hasCached gives false and
        // getNativeAd gives null.
        assertFalse(DGAdMediationManager.getInstance().hasCached("nope"));
        assertNull(DGAdMediationManager.getInstance().getNativeAd("nope"));
    }
}
