/*
 * Drives VideoPlayer under Robolectric. ShadowVideoView records the play state, and the main
 * looper is idled by hand so that delayed tasks fire. Two extra shadows are installed:
 * MediaStoreWithoutUri here and ManagedDialogs. open() creates empty video and thumbnail files in
 * the MovieFiles folders and launches the player with the video path plus the extras each test
 * adds. The tests check auto-hiding controls, play and pause, the share chooser, resuming after
 * leaving, delete confirmation, a single interstitial after playback, and the full-version route
 * back to FrameChooser.
 */
package dalvitor.actionmovie.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

/** The player plays, pauses, hides its controls, shares, deletes and shows one interstitial. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoPlayerTest.MediaStoreWithoutUri.class, ManagedDialogs.class})
public class VideoPlayerTest {

    /** A media store that scans the file but gives no content URI for it. */
    @Implements(MediaScannerConnection.class)
    public static class MediaStoreWithoutUri {
        /**
         * Reports every path as scanned, synchronously and with a null URI. The share test still
         * expects a content URI, so the player must build it some other way.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                // scanFile accepts a null callback, and in that case the scan reports nothing.
                if (callback != null) {
                    callback.onScanCompleted(path, null);
                }
            }
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    // Every test uses the same file names. createNewFile leaves an existing file alone, so calling
    // it again is harmless.
    private final File video = new File(MovieFiles.getBoothDir(), "video_test.mp4");
    private final File thumb = new File(MovieFiles.getThumbsDir(app), "video_test.jpg");

    private VideoPlayer open(Intent extras) throws Exception {
        video.createNewFile();
        thumb.createNewFile();
        // putExtras copies the extras of the given intent. An empty Intent adds nothing beyond
        // videopath.
        Intent intent = new Intent(app, VideoPlayer.class).putExtra("videopath", video.getAbsolutePath()).putExtras(extras);
        return Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis, running every task posted with a
        // delay inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesHidesControlsAndShares() throws Exception {
        VideoPlayer player = open(new Intent());
        ShadowVideoView videoView = shadowOf((VideoView) player.findViewById(R.id.video));
        assertEquals(video.getAbsolutePath(), videoView.getVideoPath());
        assertEquals(ShadowVideoView.START, videoView.getCurrentVideoState());

        View controls = player.findViewById(R.id.player_controlLayout);
        // After 3100 ms of looper time the controls are expected to be GONE. A touch on the player
        // layout must make them VISIBLE again.
        idle(3100);
        assertEquals(View.GONE, controls.getVisibility());
        // The arguments are downTime, eventTime, ACTION_DOWN, x = 1, y = 1 and metaState 0.
        player.findViewById(R.id.relative_player).dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.VISIBLE, controls.getVisibility());

        player.findViewById(R.id.stop_imageView).performClick();
        assertEquals(ShadowVideoView.PAUSE, videoView.getCurrentVideoState());
        player.findViewById(R.id.play_imageView).performClick();
        assertEquals(ShadowVideoView.START, videoView.getCurrentVideoState());

        player.findViewById(R.id.share_imageView).performClick();
        // The share button starts a chooser, and the SEND intent travels in its EXTRA_INTENT. With
        // the media store giving no URI, the stream must use the app's "<package>.shareprovider"
        // content authority.
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(app.getPackageName() + ".shareprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("video_test.mp4"));
    }

    @Test
    public void afterTheScreenWasOffLeavingAndComingBackResumesWhereItPlayed() throws Exception {
        video.createNewFile();
        ActivityController<VideoPlayer> controller = Robolectric.buildActivity(VideoPlayer.class,
                new Intent(app, VideoPlayer.class).putExtra("videopath", video.getAbsolutePath())).setup();
        VideoView view = controller.get().findViewById(R.id.video);
        view.seekTo(2000);
        controller.pause();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is delivered on the main looper, so idle(0) runs it before the activity is
        // stopped and restarted.
        idle(0);
        controller.stop().start().resume();
        assertFalse("no play when the screen comes back on", view.isPlaying());

        controller.get().findViewById(R.id.play_imageView).performClick();
        view.seekTo(5000);
        controller.pause().stop().start().resume();
        assertTrue(view.isPlaying());
        assertEquals(5000, view.getCurrentPosition());
    }

    @Test
    public void deleteAsksThenRemovesVideoAndThumbnail() throws Exception {
        // internalVideo true makes the player show a notice dialog as soon as it opens.
        VideoPlayer player = open(new Intent().putExtra("internalVideo", true));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.internal_video_dialog_message), shadowOf(notice).getMessage().toString());

        player.findViewById(R.id.delete_imageView).performClick();
        // The latest dialog is now the delete confirmation, not the notice. The video must survive
        // until its positive button is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(video.exists());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) runs anything the click posted before the files and the finishing state are
        // checked.
        idle(0);
        assertFalse(video.exists());
        assertFalse(thumb.exists());
        assertTrue(player.isFinishing());
    }

    @Test
    public void afterPlaybackTheCountdownShowsOneInterstitial() throws Exception {
        VideoPlayer player = open(new Intent());
        ShadowVideoView videoView = shadowOf((VideoView) player.findViewById(R.id.video));
        // Calling the completion listener directly fires the end of playback without any real
        // media.
        videoView.getOnCompletionListener().onCompletion(null);
        assertTrue("countdown", player.loadingDialog.isShowing());
        // After 3500 ms of looper time the interstitial must have been shown, and after 100 ms
        // more the countdown dialog must be closed.
        idle(3500);
        assertTrue("interstitial shown", player.adShown);
        idle(100);
        assertFalse(player.loadingDialog.isShowing());

        // Clearing the field makes a second countdown visible: if another completion opened one,
        // loadingDialog would be set again.
        player.loadingDialog = null;
        videoView.getOnCompletionListener().onCompletion(null);
        assertNull("only one ad", player.loadingDialog);
    }

    @Test
    public void fullVersionShowsNoAdAndBackReturnsToTheFrameChooser() throws Exception {
        // The full-version flag is set before the activity starts, so completion must open no
        // countdown dialog at all.
        FFmpegManager.setFullVersion(app, true);
        VideoPlayer player = open(new Intent().putExtra("allowframechoosing", true).putExtra("effectId", 15));
        shadowOf((VideoView) player.findViewById(R.id.video)).getOnCompletionListener().onCompletion(null);
        assertNull(player.loadingDialog);

        // With allowframechoosing set, back must start FrameChooser carrying both the effect id
        // and the video path.
        player.onBackPressed();
        Intent back = shadowOf(player).getNextStartedActivity();
        assertEquals(FrameChooser.class.getName(), back.getComponent().getClassName());
        assertEquals(15, back.getIntExtra("effectId", -1));
        assertEquals(video.getAbsolutePath(), back.getStringExtra("videopath"));
    }
}
