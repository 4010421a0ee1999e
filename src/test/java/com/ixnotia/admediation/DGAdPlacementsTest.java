/*
 * Runs each placement type end to end (banner, interstitial, rewarded video and native) and checks
 * both what appears on screen and the ordered callbacks. Each test initializes a config and
 * attaches an AdTestSupport.Events listener, which records callbacks as "kind:platform" strings.
 * It lets the first load finish, then shows, clicks, closes and waits. Full-screen ads are found
 * through ShadowDialog.getLatestDialog, and banner and native positions are checked against the
 * 480x800 dp screen.
 */
package com.ixnotia.admediation;

import static com.ixnotia.admediation.AdTestSupport.idle;
import static com.ixnotia.admediation.AdTestSupport.init;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnotia.admediation.base.R;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.placement.DGAdBannerPlacement;
import com.ixnotia.admediation.placement.DGAdNativePlacement;
import com.ixnotia.admediation.type.DGAdAnchor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class DGAdPlacementsTest {

    /**
     * The listener is set before the load completes, so the recorded events start with its filled
     * event.
     */
    private static DGAdPlacement placement(String placementId, AdTestSupport.Events events) {
        DGAdPlacement placement = DGAdMediationManager.getInstance().getPlacement(placementId);
        placement.setListener(events);
        return placement;
    }

    /**
     * The stand-in's full-screen ad: its unit id text and its Close button.
     */
    private static ViewGroup adDialogContent() {
        // Fails the test if the latest dialog is not showing. The first child of the content frame
        // is a layout whose child 0 is the unit-id text and child 1 the Close button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void bannerShowsAtItsPositionRefreshesHidesAndReportsAClickOnce() throws Exception {
        init("{'id':'b','type':'banner','refresh_secs':30,'priorities':[{'platform':'net_a','unit_id':'b-1'}]}");
        AdTestSupport.Events events = new AdTestSupport.Events();
        DGAdBannerPlacement banner = (DGAdBannerPlacement) placement("b", events);
        idle(1000);

        // idle(100) lets a layout pass run, so the sizes and positions read below are real.
        banner.showAD(false);
        idle(100);
        RelativeLayout layout = banner.getContentLayout();
        View parent = DGAdUtils.getAdParentLayout();
        View first = layout.getChildAt(0);
        assertTrue(first.isShown());
        assertEquals("b-1", ((TextView) first).getText().toString());
        // The banner is 320x50 and starts at the bottom right: left = parent width - 320, top =
        // parent height - 50.
        assertEquals(Arrays.asList(320, 50), Arrays.asList(layout.getWidth(), layout.getHeight()));
        assertEquals(parent.getWidth() - 320, layout.getLeft());
        assertEquals(parent.getHeight() - 50, layout.getTop());

        // Top and centered: on a 480 px wide parent the left edge becomes (480 - 320) / 2 = 80 and
        // the top 0.
        banner.setPosition(true, DGAdAnchor.Center);
        idle(100);
        assertEquals((parent.getWidth() - 320) / 2, layout.getLeft());
        assertEquals(0, layout.getTop());

        // After refresh_secs (30) a new banner replaces the old one rather than being added beside
        // it.
        idle(30000);
        assertEquals(1, layout.getChildCount());
        View second = layout.getChildAt(0);
        assertTrue(second != first);
        // The click runs the click and leave-application callbacks, yet only one click event is
        // recorded, after one filled and impression pair per banner.
        second.performClick();
        assertEquals(Arrays.asList("filled:net_a", "impression:net_a", "filled:net_a", "impression:net_a",
                "click:net_a"), events.list);

        banner.hideAD();
        // 61 s spans two refresh periods, yet the hidden banner stays invisible and keeps the same
        // view.
        idle(61000);
        assertEquals(View.INVISIBLE, layout.getVisibility());
        assertSame(second, layout.getChildAt(0));
    }

    @Test
    public void interstitialShowsIsClickedOnceAndLoadsAgainAfterClose() throws Exception {
        init("{'id':'i','type':'interstitial','priorities':[{'platform':'net_a','unit_id':'i-1'}]}");
        AdTestSupport.Events events = new AdTestSupport.Events();
        DGAdPlacement interstitial = placement("i", events);
        idle(1000);

        interstitial.showAD(false);
        ViewGroup ad = adDialogContent();
        assertEquals("i-1", ((TextView) ad.getChildAt(0)).getText().toString());
        // A second show while the ad is up opens no new dialog.
        interstitial.showAD(false);
        assertSame(ad, adDialogContent());
        // Clicking the ad text and then Close gives one click event and one dismissed event;
        // leave-application adds none.
        ad.getChildAt(0).performClick();
        ad.getChildAt(1).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("filled:net_a", "impression:net_a", "click:net_a", "dismissed:net_a"), events.list);

        // Closing starts a new load, which is cached within a second.
        idle(1000);
        assertTrue(interstitial.hasCached());
    }

    @Test
    public void rewardedVideoCompletesOnlyWhenPlayedThroughAndReportsABrokenVideo() throws Exception {
        init("{'id':'r','type':'rewarded_video','priorities':[{'platform':'net_a','unit_id':'r-1','video_ms':1000}]},"
                + "{'id':'broken','type':'rewarded_video','priorities':[{'platform':'net_b','unit_id':'r-2','broken':true}]}");
        AdTestSupport.Events events = new AdTestSupport.Events();
        DGAdPlacement video = placement("r", events);
        DGAdPlacement broken = placement("broken", events);
        idle(1000);
        // Drops the filled events of the first loads, so the list starts at the first show.
        events.list.clear();

        video.showAD(false);
        // 1100 ms outlasts video_ms 1000, so completed fires before the close.
        idle(1100);
        adDialogContent().getChildAt(1).performClick();
        idle(1000);
        video.showAD(false);
        // Closed at once, so the close invalidates the 1000 ms timer and no completed follows; the
        // broken video then reports failToPlay instead of starting.
        adDialogContent().getChildAt(1).performClick();
        broken.showAD(false);
        adDialogContent().getChildAt(1).performClick();
        idle(1000);

        // Every close yields disappear; the two refills come last, after the idle, with net_a's
        // before net_b's.
        assertEquals(Arrays.asList("impression:net_a", "completed:net_a", "disappear:net_a", "filled:net_a",
                "impression:net_a", "disappear:net_a", "failToPlay:net_b", "disappear:net_b",
                "filled:net_a", "filled:net_b"), events.list);
    }

    @Test
    public void nativePlacementShowsTheAdInItsLayoutAndReportsImpressionAndClick() throws Exception {
        init("{'id':'n','type':'native','priorities':[{'platform':'net_a','unit_id':'n-1'}]}");
        AdTestSupport.Events events = new AdTestSupport.Events();
        DGAdNativePlacement nativePlacement = (DGAdNativePlacement) placement("n", events);
        idle(1000);

        nativePlacement.showAD(false);
        RelativeLayout layout = nativePlacement.getContentLayout();
        View adView = layout.getChildAt(0);
        assertEquals("n-1", ((TextView) adView.findViewById(R.id.native_title)).getText().toString());
        // The native text is the platform id and the call to action reads "Open".
        assertEquals("net_a", ((TextView) adView.findViewById(R.id.native_text)).getText().toString());
        assertEquals("Open", ((TextView) adView.findViewById(R.id.native_cta)).getText().toString());
        adView.findViewById(R.id.native_cta).performClick();
        assertEquals(Arrays.asList("filled:net_a", "impression:net_a", "click:net_a"), events.list);

        int screenWidth = DGAdUtils.getContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = DGAdUtils.getContext().getResources().getDisplayMetrics().heightPixels;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        // With no params given, the layout is 3/4 of the screen wide and half of it high, inset
        // 1/8 from the left and starting halfway down: 360x400 at (60, 400) on a 480x800 screen.
        assertEquals(Arrays.asList(screenWidth * 3 / 4, screenHeight / 2, screenWidth / 8, screenHeight / 2),
                Arrays.asList(params.width, params.height, params.leftMargin, params.topMargin));

        nativePlacement.hideAD();
        assertEquals(View.GONE, layout.getVisibility());
        idle(1000);
        // After hiding and a reload, showAD(true) makes the layout visible again with the same ad
        // view.
        nativePlacement.showAD(true);
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertSame(adView, layout.getChildAt(0));

        RelativeLayout.LayoutParams given = new RelativeLayout.LayoutParams(200, 100);
        // The given params object is applied as it is, not copied.
        nativePlacement.setLayoutParams(given);
        assertSame(given, layout.getLayoutParams());
    }
}
