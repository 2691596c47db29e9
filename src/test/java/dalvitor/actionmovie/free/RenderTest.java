/*
 * Renders effect 15 through FrameChooser with the real ffmpeg and checks the result, the refusal
 * of an unreadable clip and the ACRA report of a failed render. recordedClip writes the clip where
 * the recorder would. It registers the duration and frame that ShadowMediaMetadataRetriever
 * reports, unpacks the effect from the test server, registers free space and grants storage.
 * chooseStartAndRender opens the chooser, puts the effect start at 1000 ms and starts the render.
 * The output is checked with ffprobe and with pixel colours sampled through ffmpeg. A text file in
 * place of the clip drives the error dialog and an ACRA report that the test sends to the server's
 * reports folder.
 */
package dalvitor.actionmovie.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.acra.ACRA;
import org.acra.sender.SendingConductor;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The frame chooser renders the effect with the real ffmpeg; a failed render reaches ACRA. */
@RunWith(RobolectricTestRunner.class)
public class RenderTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /** The recorded clip where the recorder writes it, with what the media framework reports of it. */
    private File recordedClip(boolean valid) throws Exception {
        File clip = MovieFiles.getRecordedMovieFile(app);
        if (valid) {
            // Nine seconds of blue 320x240 video at 25 fps with a 300 Hz tone; -shortest ends the
            // file with the shorter input.
            TestServer.ffmpeg("-f", "lavfi", "-i", "color=c=blue:s=320x240:r=25", "-f", "lavfi", "-i", "sine=f=300",
                    "-t", "9", "-c:v", "mpeg4", "-c:a", "aac", "-shortest", clip.getAbsolutePath());
        } else {
            // The metadata below is registered for this text file too, so the chooser still reads
            // a 9000 ms length and the failure only appears during the render.
            Files.writeString(clip.toPath(), "not a video");
        }
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "9000");
        ShadowMediaMetadataRetriever.addFrame(clip.getAbsolutePath(), 1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // Places effect 15's frames where the chooser reads them, with no download.
        TestServer.unpack(15, MovieFiles.getEffectFile(app, 15));
        ShadowMediaMetadataRetriever.addMetadata(MovieFiles.getEffectSoundFile(app, 15).getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // 4 GB free, so the render may use a thread per core.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        // Granted before the chooser is built, so the render does not wait on a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return clip;
    }

    private FrameChooser chooseStartAndRender(File clip) {
        Intent intent = new Intent(app, FrameChooser.class).putExtra("effectId", 15)
                .putExtra("source_video_filepath", clip.getAbsolutePath());
        FrameChooser chooser = Robolectric.buildActivity(FrameChooser.class, intent).setup().get();
        SeekBar seekBar = chooser.findViewById(R.id.chooser_seekBar);
        // The seek bar's maximum equals the 9000 ms duration registered for the clip.
        assertEquals(9000, seekBar.getMax());
        // Calls the listener directly, with fromUser true, to put the effect's start at 1000 ms;
        // the start click then begins a render that runs in the background.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        chooser.findViewById(R.id.chooser_start).performClick();
        return chooser;
    }

    /** The colour at the middle of the frame at the given time, as red, green and blue. */
    private static int[] middle(File video, String time) throws Exception {
        File pixel = File.createTempFile("pixel", ".rgb");
        // Crops a 2x2 block at the centre, scales it to one pixel and writes it as raw rgb24, so
        // the first three bytes are red, green and blue; & 255 turns Java's signed bytes into 0 to
        // 255.
        TestServer.ffmpeg("-ss", time, "-i", video.getAbsolutePath(), "-vf", "crop=2:2:iw/2:ih/2,scale=1:1",
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", pixel.getAbsolutePath());
        byte[] rgb = Files.readAllBytes(pixel.toPath());
        return new int[] {rgb[0] & 255, rgb[1] & 255, rgb[2] & 255};
    }

    private static String probe(File video) throws Exception {
        // csv=p=0 prints each stream's codec_type on its own line and the format duration last, so
        // the duration is the final number in the output.
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=duration",
                "-of", "csv=p=0", video.getAbsolutePath()).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }

    @Test
    public void rendersTheEffectOverTheClipAndOpensThePlayer() throws Exception {
        FrameChooser chooser = chooseStartAndRender(recordedClip(true));
        // Waits for either a started player or an error dialog, so a failed render ends the wait
        // early and the null check below reports it.
        GalleryTest.waitFor("render finished", () -> shadowOf(chooser).peekNextStartedActivity() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);

        Intent play = shadowOf(chooser).getNextStartedActivity();
        assertNotNull("no error dialog", play);
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        File video = new File(play.getStringExtra("videopath"));
        // The video lands in the booth folder, with a non-empty thumbnail of the same name in the
        // thumbs folder.
        assertEquals(MovieFiles.getBoothDir(), video.getParentFile());
        assertTrue(new File(MovieFiles.getThumbsDir(app), video.getName().replace(".mp4", ".jpg")).length() > 0);

        String streams = probe(video);
        assertTrue(streams, streams.contains("video") && streams.contains("audio"));
        // The regex keeps only the last number in the output, the format duration.
        float duration = Float.parseFloat(streams.replaceAll("(?s).*?([0-9.]+)\\s*$", "$1"));
        // Effect 15 is not locked: its 66 frames start at 1 s and end near 4.1 s, and the whole 9 s
        // clip runs on under them, followed by the 1.5 s extra movie.
        assertTrue("the whole clip plus the extra movie: " + duration, duration > 10f && duration < 11f);
        ProgressBar progress = chooser.findViewById(R.id.chooser_loadingProgress);
        // The progress bar ends full when the render is done.
        assertEquals(progress.getMax(), progress.getProgress());
        // At 0.5 s the effect has not begun and at 7 s it is over, so both samples must be
        // blue-dominant with little red; at 2.5 s the centre must be strongly red.
        int[] before = middle(video, "0.5");
        int[] during = middle(video, "2.5");
        assertTrue("blue clip before the effect starts", before[2] > 150 && before[0] < 80);
        assertTrue("the effect covers the middle later", during[0] > 150);
        int[] after = middle(video, "7");
        assertTrue("blue clip again after the effect's last frame", after[2] > 150 && after[0] < 80);
    }

    @Test
    public void aClipWhoseLengthCannotBeReadIsRefusedAndNotRendered() throws Exception {
        File clip = MovieFiles.getRecordedMovieFile(app);
        // No metadata is registered for this clip, so its length cannot be read; the chooser
        // finishes during setup with a toast and never shows the loading layout.
        Files.writeString(clip.toPath(), "not a video");
        FrameChooser chooser = Robolectric.buildActivity(FrameChooser.class, new Intent(app, FrameChooser.class)
                .putExtra("effectId", 15).putExtra("source_video_filepath", clip.getAbsolutePath())).setup().get();
        assertTrue(chooser.isFinishing());
        assertEquals(app.getString(R.string.movie_validating_error), ShadowToast.getTextOfLatestToast());
        assertEquals("no render started", View.GONE, chooser.findViewById(R.id.chooser_loadingLayout).getVisibility());
    }

    @Test
    public void aFailedRenderShowsTheErrorAndReportsItToAcra() throws Exception {
        FrameChooser chooser = chooseStartAndRender(recordedClip(false));
        GalleryTest.waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.processing_error_title), shadowOf(dialog).getTitle().toString());
        // The custom data holds the ffmpeg install result, which is SUCCESS here even though the
        // render failed.
        assertEquals("SUCCESS", ACRA.getErrorReporter().getCustomData("\nCUSTOMDATA_installInfo"));

        // The host's job scheduler would run ACRA's sender; here the test runs it.
        File reports = new File(TestServer.DATA, "reports");
        // list() gives null while the reports folder does not exist yet, which counts as 0.
        int before = reports.list() == null ? 0 : reports.list().length;
        // Builds the sender from the app's own ACRA configuration; exactly one new report must
        // reach the server.
        new SendingConductor(app, ((MovieBoothApp) app).configureACRA().build()).sendReports(false, new Bundle());
        String[] after = reports.list();
        assertEquals(before + 1, after.length);
        String newest = null;
        // Every report is read because earlier runs may have left some; the last one mentioning
        // OverlayingException is kept and must carry the install info.
        for (String name : after) {
            String text = Files.readString(new File(reports, name).toPath());
            if (text.contains("OverlayingException")) {
                newest = text;
            }
        }
        assertNotNull("the report holds the render's error", newest);
        assertTrue(newest.contains("CUSTOMDATA_installInfo"));
    }
}
