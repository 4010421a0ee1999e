/*
 * Checks that one second after init an interstitial with a unit_id is cached, while one whose
 * unit_id is an empty string stays empty because its load fails with no fill.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DGAdMediationManagerTest {

    @Test
    public void initCachesAnInterstitialFromTheStandInAndAnEmptyUnitIdStaysEmpty() throws Exception {
        AdTestSupport.init("{'id':'inter','type':'interstitial','priorities':[{'platform':'net_a','unit_id':'i-1'}]},"
                + "{'id':'empty','type':'interstitial','priorities':[{'platform':'net_b','unit_id':''}]}");
        AdTestSupport.idle(1000);

        assertTrue(DGAdMediationManager.getInstance().hasCached("inter"));
        assertFalse(DGAdMediationManager.getInstance().hasCached("empty"));
    }
}
