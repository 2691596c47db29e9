/*
 * Checks FFmpegManager and its helpers directly, with the test ffmpeg from TestServer making the
 * input clips. installFFmpeg leaves an executable ffmpeg in the files folder and stores a version
 * number in its preferences. A second install with that number lowered replaces a broken file.
 * probeMedia returns an FFmpegOutput whose data is a VideoInfo, even for a missing file.
 * FrameTimeParser turns progress lines into callbacks that carry the new time and the previous
 * one. prepareEffectFrames extends a looping effect with copies of its loop frame.
 */
package dalvitor.actionmovie.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the render rests on: the ffmpeg install, the probe, progress parsing and frame linking. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void installKeepsAWorkingBinaryAndRecordsTheBundledVersion() throws Exception {
        assertEquals(FFmpegManager.FFmpegResult.SUCCESS, FFmpegManager.installFFmpeg(app));
        File ffmpeg = new File(app.getFilesDir(), "ffmpeg");
        assertTrue(ffmpeg.canExecute());
        // 1 is the version the bundled binary is recorded under in these preferences.
        assertEquals(1, FFmpegManager.getFFmpegPreferences(app).getInt("version", 0));

        // A broken binary recorded at an older version is replaced by the bundled one.
        Files.writeString(ffmpeg.toPath(), "#!/bin/sh\nexit 1\n");
        // The binary has just been replaced by a script that exits with status 1, and the stored
        // version is lowered to 0; the reinstall must overwrite it, which shows as the file
        // containing "ffmpeg" again and the version back at 1.
        FFmpegManager.getFFmpegPreferences(app).edit().putInt("version", 0).commit();
        assertEquals(FFmpegManager.FFmpegResult.SUCCESS, FFmpegManager.installFFmpeg(app));
        assertTrue(Files.readString(ffmpeg.toPath()).contains("ffmpeg"));
        assertEquals(1, FFmpegManager.getFFmpegPreferences(app).getInt("version", 0));
    }

    @Test
    public void probeReadsResolutionRotationDurationAndAudio() throws Exception {
        File base = new File(app.getCacheDir(), "base.mp4");
        File rotated = new File(app.getCacheDir(), "rotated.mp4");
        // A 2.5 s, 320x240 red source with a sine audio track, encoded as mpeg4 and aac, so the
        // probe sees both a video and an audio stream.
        TestServer.ffmpeg("-f", "lavfi", "-i", "color=c=red:s=320x240:r=10", "-f", "lavfi", "-i", "sine",
                "-t", "2.5", "-c:v", "mpeg4", "-c:a", "aac", base.getAbsolutePath());
        // A portrait phone clip: Debian's ffmpeg 5.1 stores this tag as a -90 degree display matrix.
        TestServer.ffmpeg("-i", base.getAbsolutePath(), "-c", "copy", "-metadata:s:v", "rotate=270", rotated.getAbsolutePath());

        FFmpegOutput output = FFmpegManager.probeMedia(app, rotated.getAbsolutePath());
        assertEquals(FFmpegManager.FFmpegResult.SUCCESS, output.getResult());
        VideoInfo info = (VideoInfo) output.getData();
        // The resolution is reported as stored, 320x240, and is not swapped for the rotated clip.
        assertEquals(new Point(320, 240), info.resolution);
        assertEquals(90, info.rotation);
        assertEquals(2.5f, info.duration, 0.05f);
        assertEquals(0f, info.startTime, 0.01f);
        assertTrue(info.hasAudio);

        File silent = new File(app.getCacheDir(), "silent.mp4");
        // -an drops the audio and -c copy leaves the video as it is, so only hasAudio changes, and
        // without the rotate tag the rotation is 0.
        TestServer.ffmpeg("-i", base.getAbsolutePath(), "-an", "-c", "copy", silent.getAbsolutePath());
        VideoInfo silentInfo = (VideoInfo) FFmpegManager.probeMedia(app, silent.getAbsolutePath()).getData();
        assertFalse(silentInfo.hasAudio);
        assertEquals(0, silentInfo.rotation);

        // A file that does not exist still yields a VideoInfo, with its resolution left null.
        FFmpegOutput missing = FFmpegManager.probeMedia(app, new File(app.getCacheDir(), "none.mp4").getAbsolutePath());
        assertNull(((VideoInfo) missing.getData()).resolution);
    }

    @Test
    public void frameTimeParserReportsEachProgressLine() {
        final List<float[]> positions = new ArrayList<>();
        FrameTimeParser parser = new FrameTimeParser((time, previous) -> positions.add(new float[] {time, previous}));
        // The Duration header line produces no callback; only progress lines with a readable time=
        // value do.
        parser.parseLine("  Duration: 00:00:04.00, start: 0.000000, bitrate: 88 kb/s");
        parser.parseLine("frame=   12 fps=0.0 q=2.0 size=       0kB time=00:01:02.50 bitrate=   0.0kbits/s speed=1x");
        parser.parseLine("frame=   30 fps=0.0 q=2.0 size=       0kB time=00:01:03.04 bitrate=   0.0kbits/s speed=1x");
        // time=N/A is skipped as well, so four lines give two callbacks: 00:01:02.50 becomes 62.5
        // s with previous 0, then 63.04 s with previous 62.5, which shows the parser keeps the
        // last reported time.
        parser.parseLine("frame=   31 fps=0.0 q=2.0 size=       0kB time=N/A bitrate=N/A speed=N/A");
        assertEquals(2, positions.size());
        assertEquals(62.5f, positions.get(0)[0], 0.001f);
        assertEquals(0f, positions.get(0)[1], 0.001f);
        assertEquals(63.04f, positions.get(1)[0], 0.001f);
        assertEquals(62.5f, positions.get(1)[1], 0.001f);
    }

    @Test
    public void loopingEffectsLinkTheirLoopFramesUnderTheFramesName() throws Exception {
        // Effect 18 has 40 frames and loops frame 40.
        VideoItem effect = MovieFiles.getEffects(app).get(18);
        File dir = MovieFiles.getEffectFile(app, 18);
        dir.mkdirs();
        // Each frame file holds its own number, so a copy can be traced to the frame it came from.
        for (int i = 1; i <= 40; i++) {
            Files.writeString(MovieFiles.getThumbFile(app, 18, i).toPath(), "frame " + i);
        }
        // Asking for 5 more frames makes 41 through 45 copies of frame 40 and does not create 46;
        // getPreparedFrame then reports the highest prepared frame, 45.
        assertTrue(FFmpegManager.prepareEffectFrames(app, effect, 5));
        for (int i = 41; i <= 45; i++) {
            assertEquals("frame 40", Files.readString(MovieFiles.getThumbFile(app, 18, i).toPath()));
        }
        assertFalse(MovieFiles.getThumbFile(app, 18, 46).exists());
        assertEquals(45, FFmpegManager.getPreparedFrame(app, effect));
    }
}
