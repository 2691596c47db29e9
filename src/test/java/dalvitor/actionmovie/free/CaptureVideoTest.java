/*
 * Drives the recording screen through one complete take and through a start that fails, all under
 * Robolectric. Each test registers camera info with ShadowCamera before building the activity. The
 * take also registers a camcorder profile. The successful test then fires the surface callbacks by
 * hand and toggles flash and quality. It starts recording, advances the main looper past the
 * minimal length and stops, then checks the intent handed to FrameChooser. The nested helper reads
 * the activity's recorder field so the recorder shadow's output path can be compared with the
 * expected clip path.
 */
package dalvitor.actionmovie.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

/** The recorder shows the preview, switches flash and quality, times the clip and hands it on. */
@RunWith(RobolectricTestRunner.class)
public class CaptureVideoTest {

    @Test
    public void recordsAClipAndOpensTheFrameChooser() throws Exception {
        // The device's back camera and its camcorder profile, as the camera service would report them.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registered at index 0, the same index the profile below uses, so camera 0 has both its
        // info and a profile.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, 2, 2, 3000000, 25, 640, 480, 3, 96000, 44100, 1));
        // The path the take is expected to produce; it goes in as the source path extra and is
        // later compared with the recorder's output and with the chooser's extra.
        String recorded = MovieFiles.getRecordedMovieFile(RuntimeEnvironment.getApplication()).getAbsolutePath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureVideoActivity.class)
                .putExtra("effectId", 15).putExtra("minimalLength", 3).putExtra("source_video_filepath", recorded);
        CaptureVideoActivity capture = Robolectric.buildActivity(CaptureVideoActivity.class, intent).setup().get();
        SurfaceView surface = capture.findViewById(R.id.surface_camera);
        // Robolectric never creates a real surface, so each callback registered on the fake holder
        // is told of creation by hand; the next assertion checks the activity is still running
        // after that.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        assertTrue("camera preview runs", !capture.isFinishing());

        ImageView flash = capture.findViewById(R.id.capture_flash);
        // The click goes to the enclosing layout, not to the icon; the icon's drawable resource id
        // shows the new flash state.
        capture.findViewById(R.id.capture_flashLayout).performClick();
        assertEquals(R.drawable.capture_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        ImageView quality = capture.findViewById(R.id.capture_quality);
        // Quality flips between two states: the first click shows low, the second goes back to
        // high.
        capture.findViewById(R.id.capture_qualityLayout).performClick();
        assertEquals(R.drawable.capture_quality_low, shadowOf(quality.getDrawable()).getCreatedFromResId());
        capture.findViewById(R.id.capture_qualityLayout).performClick();
        assertEquals(R.drawable.capture_quality_high, shadowOf(quality.getDrawable()).getCreatedFromResId());

        ImageView start = capture.findViewById(R.id.capture_start);
        start.performClick();
        // Read only after the start click, because the recorder's output path is checked on the
        // object the activity holds at that point.
        MediaRecorder recorder = ReflectionHelpersAccess.recorder(capture);
        assertEquals(recorded, shadowOf(recorder).getOutputPath());
        TextView wait = capture.findViewById(R.id.capture_wait_text_new);
        // With minimalLength 3 the wait label starts at the full 3 seconds still required.
        assertEquals("Wait 3s", wait.getText().toString());

        // Advancing the main looper by 3.1 s runs the timer's posted updates; the extra 100 ms
        // makes sure the tick at 3 s has fired, so the time reads elapsed over minimal as
        // 00:03/00:03 and the wait hint is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("00:03/00:03", ((TextView) capture.findViewById(R.id.capture_timeText)).getText().toString());
        assertEquals(View.INVISIBLE, wait.getVisibility());

        // A second click on the same button stops the take; with the minimum met it opens
        // FrameChooser with the effect id and clip path, and the recorder screen finishes.
        start.performClick();
        Intent chooser = shadowOf(capture).getNextStartedActivity();
        assertEquals(FrameChooser.class.getName(), chooser.getComponent().getClassName());
        assertEquals(15, chooser.getIntExtra("effectId", -1));
        assertEquals(recorded, chooser.getStringExtra("source_video_filepath"));
        assertTrue(capture.isFinishing());
    }

    @Test
    public void aRecorderThatCannotStartLeavesTheScreenReadyToRecord() {
        // A back camera without a camcorder profile: the recorder cannot be set up.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureVideoActivity.class)
                .putExtra("effectId", 15).putExtra("minimalLength", 3).putExtra("source_video_filepath", "clip.mp4");
        CaptureVideoActivity capture = Robolectric.buildActivity(CaptureVideoActivity.class, intent).setup().get();
        ImageView start = capture.findViewById(R.id.capture_start);
        // Starting fails because camera 0 has no profile; the asserts check that the screen
        // recovers, with the button clickable and the preview running again.
        start.performClick();
        assertTrue("the button works again", start.isClickable());
        // Reads the camera field directly; the camera shadow records whether the preview was
        // started again after the failure.
        assertTrue("the preview runs again", shadowOf((Camera) org.robolectric.util.ReflectionHelpers.getField(capture, "camera")).isPreviewing());
        // Another click after the failed start opens nothing, so it is not treated as the end of a
        // take.
        start.performClick();
        assertEquals(null, shadowOf(capture).getNextStartedActivity());
    }

    /** Reads the activity's recorder, which the camera service would drive. */
    static class ReflectionHelpersAccess {
        /**
         * Returns the field's value at call time, so it must be called after recording has started
         * for the shadow to hold an output path.
         */
        static MediaRecorder recorder(CaptureVideoActivity activity) {
            return org.robolectric.util.ReflectionHelpers.getField(activity, "recorder");
        }
    }
}
