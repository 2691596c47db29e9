/*
 * Checks the main menu's music player across the screen's lifecycle. Every MediaPlayer created is
 * captured through the shadow's create listener, and every media source is given a 2000 ms length
 * for the shadow to report. releaseMusic runs before the screen is built, and the first captured
 * player is then checked as the menu's music. Window focus starts the music, and each menu button
 * opens its screen with continueMusic set. The sound button pauses and resumes the music, and
 * destroying the screen leaves the player released.
 */
package dalvitor.actionmovie.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The main menu opens the screens with the music going on, switches the sound and frees the player. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void menuOpensScreensPlaysMusicAndSwitchesSound() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        FFmpegManager.releaseMusic();

        ActivityController<VideoEditor> controller = Robolectric.buildActivity(VideoEditor.class).setup();
        VideoEditor menu = controller.get();
        // Focus is given by hand; the player is only checked as started after this call.
        menu.onWindowFocusChanged(true);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Buttons and the screens they must open are paired by index.
        int[] buttons = {R.id.menu_effects, R.id.menu_gallery, R.id.menu_about};
        Class<?>[] screens = {GenreActivity.class, GalleryActivity.class, AboutActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
            assertTrue("music goes on", menu.continueMusic);
        }

        View sound = menu.findViewById(R.id.menu_sound);
        sound.performClick();
        assertFalse(menu.isSoundEnabled());
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        sound.performClick();
        assertTrue(menu.isSoundEnabled());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Runs pause, stop and destroy in order; afterwards the player is in the END state, which
        // it reaches when released.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
