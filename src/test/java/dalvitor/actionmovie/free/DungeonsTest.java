/*
 * Tests the effect screen against a local test server that TestServer starts once for the class.
 * Opening the screen with an effect id shows its title and starts its example video; touches pause
 * and resume the video. When the effect's frames are absent, the record button downloads the pack
 * off the main thread behind a progress dialog and then opens the recorder. The tests poll with
 * GalleryTest.waitFor while that runs. Further tests cover a download cancelled while the server
 * is held, and a pack the server does not have.
 */
package dalvitor.actionmovie.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** The effect screen plays its example, downloads a missing pack from the server and opens the recorder. */
@RunWith(RobolectricTestRunner.class)
public class DungeonsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once before any test in the class; every pack download here goes to it.
        TestServer.start();
    }

    /**
     * Builds the screen with only an effectId extra and runs it to the resumed state.
     */
    private Dungeons open(int effectId) {
        return Robolectric.buildActivity(Dungeons.class, new Intent(app, Dungeons.class).putExtra("effectId", effectId))
                .setup().get();
    }

    /**
     * Sends a lone ACTION_DOWN at (1,1) with equal down and event times and no following
     * ACTION_UP; the tests below show the example toggles on that alone.
     */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void examplePlaysAndPackIsDownloadedBeforeRecording() throws Exception {
        Dungeons effectScreen = open(15);
        assertEquals(app.getString(R.string.effect_name_expl15), ((TextView) effectScreen.findViewById(R.id.dungeons_title)).getText());
        ShadowVideoView example = shadowOf(effectScreen.exampleVideo);
        // The URI ends with the raw resource id found by name, so the file expl15 under res/raw is
        // the example played for effect 15.
        assertTrue(example.getVideoURIString().endsWith("/" + app.getResources().getIdentifier("expl15", "raw", app.getPackageName())));
        assertEquals(ShadowVideoView.START, example.getCurrentVideoState());
        // Each touch toggles playback: pausing shows the play overlay, resuming hides it with GONE
        // rather than INVISIBLE.
        touch(effectScreen.exampleVideo);
        assertEquals(ShadowVideoView.PAUSE, example.getCurrentVideoState());
        assertEquals(View.VISIBLE, effectScreen.playOverlay.getVisibility());
        touch(effectScreen.exampleVideo);
        assertEquals(ShadowVideoView.START, example.getCurrentVideoState());
        assertEquals(View.GONE, effectScreen.playOverlay.getVisibility());

        effectScreen.findViewById(R.id.dungeons_record).performClick();
        // The first wait needs only the dialog to exist; the second waits for the recorder intent,
        // which comes after the background download has finished.
        GalleryTest.waitFor("progress dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        GalleryTest.waitFor("recorder opened", () -> shadowOf(effectScreen).peekNextStartedActivity() != null);

        Intent record = shadowOf(effectScreen).getNextStartedActivity();
        assertEquals(CaptureVideoActivity.class.getName(), record.getComponent().getClassName());
        assertEquals(15, record.getIntExtra("effectId", -1));
        // The intent that opened this screen had no minimalLength, so the 3 comes from the
        // effect's own data.
        assertEquals(3, record.getIntExtra("minimalLength", -1));
        assertEquals(MovieFiles.getRecordedMovieFile(app).getAbsolutePath(), record.getStringExtra("source_video_filepath"));
        // Frame 66 and the sound exist while the zip does not, so the pack was unpacked and its
        // archive removed.
        assertTrue(MovieFiles.getThumbFile(app, 15, 66).exists());
        assertTrue(MovieFiles.getEffectSoundFile(app, 15).exists());
        assertFalse(MovieFiles.getEffectZipFile(app, 15).exists());

        // With the frames in place the recorder opens at once.
        effectScreen.findViewById(R.id.dungeons_record).performClick();
        // No wait is needed this time: with the frames present the recorder intent is already
        // there right after the click.
        assertEquals(CaptureVideoActivity.class.getName(), shadowOf(effectScreen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordAfterACancelledDownloadDownloadsAgain() throws Exception {
        Dungeons effectScreen = open(15);
        // The stopped server holds the download until the cancel button was tapped.
        TestServer.signal("STOP");
        // The try/finally always resumes the server, so a failing assertion cannot leave it held
        // for later tests.
        try {
            effectScreen.findViewById(R.id.dungeons_record).performClick();
            GalleryTest.waitFor("progress dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // The dialog's negative button was clicked just above; idle() runs whatever that click
            // posted, after which the dialog is no longer showing.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            TestServer.signal("CONT");
        }
        // The next tap has to download again and succeeds now that the server answers; frame 66
        // then exists.
        effectScreen.findViewById(R.id.dungeons_record).performClick();
        GalleryTest.waitFor("recorder opened", () -> shadowOf(effectScreen).peekNextStartedActivity() != null);
        assertEquals(CaptureVideoActivity.class.getName(), shadowOf(effectScreen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MovieFiles.getThumbFile(app, 15, 66).exists());
    }

    @Test
    public void aPackTheServerLacksShowsAMessage() throws Exception {
        // Moving effect 6's pack aside makes the server unable to serve it; the finally puts it
        // back for other tests.
        File pack = TestServer.pack(6);
        File aside = new File(pack.getPath() + ".aside");
        assertTrue(pack.renameTo(aside));
        try {
            Dungeons effectScreen = open(6);
            effectScreen.findViewById(R.id.dungeons_record).performClick();
            GalleryTest.waitFor("failure shown", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(app.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(effectScreen).getNextStartedActivity());
            // Checks only that effect 6 was not left looking ready: its folder and its frame 1 are
            // not both present.
            assertFalse(MovieFiles.getEffectFile(app, 6).exists() && MovieFiles.getThumbFile(app, 6, 1).exists());
        } finally {
            aside.renameTo(pack);
        }
    }
}
