/*
 * Checks with Robolectric that the menu's banner placement view sits in the banner layout while
 * the menu is resumed, is removed on pause and comes back on resume, and that a purchase or the
 * full version leaves no placement. The view is looked up through the app's menu placement name.
 */
package dalvitor.actionmovie.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.intentsoftware.addapptr.AATKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The menu's AATKit banner placement follows the screen's life, and no ads are made once bought. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void bannerPlacementIsShownOnResumeDetachedOnPauseAndDroppedWhenBought() {
        MovieBoothApp app = (MovieBoothApp) RuntimeEnvironment.getApplication();
        assertNotNull("ads helper made in the main process", app.getAdsHelper());

        ActivityController<VideoEditor> controller = Robolectric.buildActivity(VideoEditor.class).setup();
        VideoEditor menu = controller.get();
        ViewGroup banner = menu.findViewById(R.id.menu_bannerLayout);
        View ad = AATKit.getPlacementView(AATKit.getPlacmentIdForName(app.getMenuBannerPlacement()));
        // After setup the activity is resumed, so the placement view already sits in the banner
        // layout.
        assertSame(banner, ad.getParent());

        controller.pause();
        assertNull(ad.getParent());
        // Hiding the layout before resuming lets the next assertion show that resume makes it
        // visible again once an ad arrives.
        banner.setVisibility(View.GONE);
        controller.resume();
        assertSame(banner, ad.getParent());
        assertEquals("an ad arrived for the placement", View.VISIBLE, banner.getVisibility());

        menu.onItemBought("pro", false);
        // Idling the main looper runs the work onItemBought posted before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ad.getParent());
        assertNull(menu.bannerAdManager);
        // A second pause and resume shows that the dropped manager is not recreated.
        controller.pause().resume();
        assertNull(ad.getParent());
    }

    @Test
    public void fullVersionMakesNoPlacement() {
        // The full version is set before the activity is built, so onCreate already sees it.
        FFmpegManager.setFullVersion(RuntimeEnvironment.getApplication(), true);
        VideoEditor menu = Robolectric.buildActivity(VideoEditor.class).setup().get();
        assertNull(menu.bannerAdManager);
        // No child in the layout means no banner view was added at all.
        assertEquals(0, ((ViewGroup) menu.findViewById(R.id.menu_bannerLayout)).getChildCount());
    }
}
