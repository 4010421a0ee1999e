/*
 * Exercises DGAdNativeHelper's static slots (default, exit, paused and X), each bound to a native
 * placement, on a 480x800 dp screen. A test initializes the four placements and lets their ads
 * load. It then shows a slot with a JSON theme and a token and inspects the views the helper
 * builds: the slot's ad layout, its native layout and the ad view inside it. In that ad view the
 * title, text and call to action carry the unit id, the platform id and "Open". The slots are
 * static and outlive a test, so @Before clears them by reflection before each test.
 */
package com.ixnotia.admediation;

import static com.ixnotia.admediation.AdTestSupport.idle;
import static com.ixnotia.admediation.AdTestSupport.init;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnotia.admediation.base.R;
import com.ixnotia.admediation.common.DGAdUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class DGAdNativeHelperTest {

    /**
     * Four native placements with one ad each; their unit ids come back as ad titles, which tells
     * the slots apart.
     */
    private static final String NATIVE_PLACEMENTS = "{'id':'native_0','type':'native','priorities':[{'platform':'net_a','unit_id':'n-0'}]},"
            + "{'id':'native_exit','type':'native','priorities':[{'platform':'net_a','unit_id':'n-exit'}]},"
            + "{'id':'native_paused','type':'native','priorities':[{'platform':'net_a','unit_id':'n-paused'}]},"
            + "{'id':'native_x','type':'native','priorities':[{'platform':'net_b','unit_id':'n-x'}]}";

    /**
     * The helper's slots are statics that outlive a test in the same sandbox.
     */
    @Before
    public void forgetTheSlots() throws Exception {
        for (String name : new String[]{"mNativeAd", "mNativeAdExit", "mNativeAdPaused", "mNativeAdX", "mNativeAdXLayout"}) {
            // The names must match the helper's private fields exactly, or getDeclaredField throws
            // NoSuchFieldException and every test here fails; a null target works because the
            // fields are static.
            Field field = DGAdNativeHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Reads the color the TextView actually uses, so it reflects whatever theme was applied.
     */
    private static int textColor(View adView, int id) {
        return ((TextView) adView.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void slotsShowTheAdInTheirRectWithTheThemeAndHide() throws Exception {
        init(NATIVE_PLACEMENTS);
        // The loads have not finished, so the default slot reports no ad.
        assertFalse(DGAdNativeHelper.hasNativeAd());
        idle(1000);
        assertTrue(DGAdNativeHelper.hasNativeAd());

        // The arguments are x, y, width and height, with y counted from the bottom: on the 800 px
        // screen, y = 600 gives a top margin of 800 - 600 = 200.
        DGAdNativeHelper.setNativeAdRect(10, 600, 300, 200);
        // Theme colors are RGB without alpha and gain full alpha: 1056816 (0x102030) is asserted
        // as 0xFF102030, 16711680 as red, 65280 as green, 255 as blue and 16777215 as white.
        // color_button_pos 2 makes the call to action wrap its content at the right.
        DGAdNativeHelper.showNativeAd(false, "{'color_bg':1056816,'color_title':16711680,'color_content':65280,"
                + "'color_button_bg':255,'color_button_title':16777215,'color_button_pos':2}", "tok-1");
        DGAdNativeHelper.NativeAd slot = DGAdNativeHelper.getNativeAd();
        RelativeLayout.LayoutParams rect = (RelativeLayout.LayoutParams) slot.getAdLayout().getLayoutParams();
        assertEquals(Arrays.asList(300, 200, 10, 800 - 600), Arrays.asList(rect.width, rect.height, rect.leftMargin, rect.topMargin));
        // The default slot hangs on the shared ad parent layout.
        assertSame(DGAdUtils.getAdParentLayout(), slot.getAdLayout().getParent());

        View adView = slot.getNativeLayout().getChildAt(0);
        View cta = adView.findViewById(R.id.native_cta);
        assertEquals("n-0", ((TextView) adView.findViewById(R.id.native_title)).getText().toString());
        assertEquals(0xFF102030, ((ColorDrawable) adView.getBackground()).getColor());
        assertEquals(Arrays.asList(Color.RED, Color.GREEN, Color.WHITE),
                Arrays.asList(textColor(adView, R.id.native_title), textColor(adView, R.id.native_text), textColor(adView, R.id.native_cta)));
        assertEquals(Color.BLUE, ((ColorDrawable) cta.getBackground()).getColor());
        RelativeLayout.LayoutParams ctaParams = (RelativeLayout.LayoutParams) cta.getLayoutParams();
        assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, ctaParams.width);
        assertTrue(ctaParams.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0);

        idle(1000);
        // A second later, the ad at the top of native_0's cache carries the token given to
        // showNativeAd in its params.
        assertEquals("tok-1", DGAdMediationManager.getInstance().getPlacement("native_0").getCacheMgr().topCache().getParams().get("token"));

        // Showing again keeps the same ad view and only reapplies the theme. Position 1 stretches
        // the call to action, while absent keys, or text that is not JSON, leave the earlier
        // colors, so the title stays red.
        DGAdNativeHelper.showNativeAd(true, "{'color_button_pos':1}", "");
        DGAdNativeHelper.showNativeAd(true, "not a theme", "");
        assertSame(adView, slot.getNativeLayout().getChildAt(0));
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, ctaParams.width);
        assertEquals(Color.RED, textColor(adView, R.id.native_title));

        // hideNativeAd(false) only hides the ad layout and keeps the view for the next show;
        // hideNativeAd(true) removes the view from the native layout.
        DGAdNativeHelper.hideNativeAd(false);
        assertEquals(View.GONE, slot.getAdLayout().getVisibility());
        assertSame(adView, slot.getNativeLayout().getChildAt(0));
        DGAdNativeHelper.hideNativeAd(true);
        assertEquals(0, slot.getNativeLayout().getChildCount());

        // The exit slot is placed on the ad parent layout like the default one; the paused slot is
        // left for its owner to place.
        DGAdNativeHelper.setNativeAdPlacementExit("native_exit");
        DGAdNativeHelper.setNativeAdPlacementPaused("native_paused");
        assertTrue(DGAdNativeHelper.hasNativeAdExit() && DGAdNativeHelper.hasNativeAdPaused());
        // A null theme and a null token are accepted.
        DGAdNativeHelper.showNativeAdExit(false, null, null);
        DGAdNativeHelper.showNativeAdPaused(false, null, null);
        View exitView = DGAdNativeHelper.getNativeAdExit().getNativeLayout().getChildAt(0);
        View pausedView = DGAdNativeHelper.getNativeAdPaused().getNativeLayout().getChildAt(0);
        assertEquals("n-exit", ((TextView) exitView.findViewById(R.id.native_title)).getText().toString());
        assertEquals("n-paused", ((TextView) pausedView.findViewById(R.id.native_title)).getText().toString());
        assertSame(DGAdUtils.getAdParentLayout(), DGAdNativeHelper.getNativeAdExit().getAdLayout().getParent());
        // After showing, the paused slot's ad layout still has no parent.
        assertNull(DGAdNativeHelper.getNativeAdPaused().getAdLayout().getParent());
        DGAdNativeHelper.hideNativeAdExit(true);
        DGAdNativeHelper.hideNativeAdPaused(true);
        assertEquals(0, DGAdNativeHelper.getNativeAdExit().getNativeLayout().getChildCount());
        assertEquals(0, DGAdNativeHelper.getNativeAdPaused().getNativeLayout().getChildCount());
    }

    @Test
    public void xSlotShowsWithACloseButtonThatClosesItAndTellsTheListener() throws Exception {
        // init returns the activity, whose decor view is drawn by hand below.
        Activity activity = init(NATIVE_PLACEMENTS);
        List<DGAdNativeHelper.NativeAd> closed = new ArrayList<>();
        // Recording each closed slot lets the test check that the listener was called exactly
        // once, with the X slot.
        DGAdNativeHelper.getInstance().setListener(closed::add);
        DGAdNativeHelper.setNativeAdPlacementX("native_x");
        // Before the ad has loaded, showing the X slot adds nothing to the ad parent layout.
        DGAdNativeHelper.showNativeAdX(null, "tok-x");
        assertEquals(0, DGAdUtils.getAdParentLayout().getChildCount());
        idle(1000);

        DGAdNativeHelper.showNativeAdX(null, "tok-x");
        DGAdNativeHelper.NativeAd slot = DGAdNativeHelper.getNativeAdX();
        RelativeLayout container = DGAdNativeHelper.getNativeAdXLayout();
        // The X slot's ad layout sits in its own container rather than directly on the ad parent
        // layout.
        assertSame(container, slot.getAdLayout().getParent());
        View adView = slot.getNativeLayout().getChildAt(0);
        assertEquals("n-x", ((TextView) adView.findViewById(R.id.native_title)).getText().toString());
        // Without a theme the ad gets the default background 0xFFF0F0F0 and a call to action that
        // fills the width.
        assertEquals(0xFFF0F0F0, ((ColorDrawable) adView.getBackground()).getColor());
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, adView.findViewById(R.id.native_cta).getLayoutParams().width);

        // Nothing draws under Robolectric: the tasks run one by one until a layout pass has added
        // the close strip, then a frame is drawn, as a device does, so that the next pass can size
        // the ad below the close button.
        for (int task = 0; task < 10 && slot.getAdLayout().getChildCount() < 2; task++) {
            // The loop is capped at ten tasks: if the strip never appears, getChildAt(1) below
            // gives null and the test fails instead of looping.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        View decor = activity.getWindow().getDecorView();
        // Measures, lays out and draws at exactly the 480x800 qualifier size; idle(0) then runs
        // whatever that pass posted, without advancing the clock.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        decor.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        idle(0);
        // The close strip is the ad layout's second child and the close button is its first child;
        // the bounds of the button's background give the height the layout works with.
        View closeButton = ((ViewGroup) slot.getAdLayout().getChildAt(1)).getChildAt(0);
        int buttonHeight = closeButton.getBackground().getBounds().height();
        RelativeLayout.LayoutParams adRect = (RelativeLayout.LayoutParams) slot.getAdLayout().getLayoutParams();
        RelativeLayout.LayoutParams nativeRect = (RelativeLayout.LayoutParams) slot.getNativeLayout().getLayoutParams();
        assertTrue(buttonHeight > 0);
        // The native layout keeps the ad's width and sits below the button: for example, a 40 px
        // button in a 300 px high rect leaves it 260 px high with a 40 px top margin.
        assertEquals(Arrays.asList(adRect.width, adRect.height - buttonHeight, buttonHeight),
                Arrays.asList(nativeRect.width, nativeRect.height, nativeRect.topMargin));

        // One click passes the slot to the listener, detaches the container and removes the ad
        // view.
        closeButton.performClick();
        assertEquals(Arrays.asList(slot), closed);
        assertNull(container.getParent());
        assertEquals(0, slot.getNativeLayout().getChildCount());

        idle(1000);
        // After a reload, showing again builds a fresh container and places the same slot's ad
        // layout in it with one ad view.
        DGAdNativeHelper.showNativeAdX(null, "tok-x");
        assertNotSame(container, DGAdNativeHelper.getNativeAdXLayout());
        assertSame(DGAdNativeHelper.getNativeAdXLayout(), slot.getAdLayout().getParent());
        assertEquals(1, slot.getNativeLayout().getChildCount());
    }
}
