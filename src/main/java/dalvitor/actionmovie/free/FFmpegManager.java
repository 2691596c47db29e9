/*
 * Installs a bundled ffmpeg binary into the app's files directory and runs it as a child process
 * to convert, concatenate, overlay, mix and probe media. Every ffmpeg command goes through
 * runFFmpegCommand, which first calls installFFmpeg and then executeProcess, where a separate
 * thread collects the process output while the call waits for the exit code. The binary is copied
 * again when it is missing, fails a -version run, or carries a stored version older than the APK's
 * version resource. Shared state lives in one static MediaPlayer for menu music and in
 * SharedPreferences: the installed binary version, a converted-extra-movie flag, per-effect
 * prepared frame counts and the full-version marker. Effect frames are extended by a generated
 * shell script of symlinks.
 */
package dalvitor.actionmovie.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegManager {

    private static final String FFMPEG_EXECUTABLE_FILENAME = "ffmpeg";
    private static final String CONVERTED_EXTRA_MOVIE_FILE_NAME = "convertedExtraMovie.mp4";
    /**
     * Key in ffmpeg_preferences for the version of the installed binary, compared against the
     * APK's version_ffmpeg resource.
     */
    private static final String PREFERENCE_FFMPEG_VERSION = "version";

    /**
     * INSTALL_ERROR means a resource could not be copied; ARCHITECTURE_NOT_SUPPORTED means every
     * candidate was copied but none passed the -version test.
     */
    public enum FFmpegResult {
        SUCCESS, INSTALL_ERROR, ARCHITECTURE_NOT_SUPPORTED, OPERATION_ERROR
    }

    /**
     * Raw ffmpeg resources to try for each architecture. The one bundled binary runs on all of them.
     */
    enum Architecture {
        ARM, X86, MIPS, UNKNOWN;

        /**
         * installFFmpeg tries this list first and then ffmpegResIds, in list order.
         */
        final List<Integer> ffmpegPieResIds = Arrays.asList(R.raw.ffmpeg);
        final List<Integer> ffmpegResIds = new ArrayList<>();
    }

    /**
     * The value is the argument of ffmpeg's transpose filter.
     */
    public enum Transpose {
        /**
         * NONE's -1 is never written into a command; buildEffectVideo leaves the transpose filter
         * out for it.
         */
        NONE(-1), CLOCK(1), CCLOCK(2);

        final int value;

        Transpose(int value) {
            this.value = value;
        }
    }

    /**
     * One player shared by all calls: playMenuMusic creates it lazily and releaseMusic nulls it so
     * the next play builds a new one.
     */
    private static MediaPlayer musicPlayer = null;

    protected static SharedPreferences getFFmpegPreferences(final Context context) {
        return context.getSharedPreferences("ffmpeg_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Highest frame number prepareEffectFrames has linked for this effect code, or 0 when none has
     * been stored.
     */
    public static int getPreparedFrame(final Context context, final VideoItem item) {
        return context.getSharedPreferences("effects", Context.MODE_PRIVATE)
                .getInt(String.valueOf(item.getCode()), 0);
    }

    /**
     * commit() writes synchronously, so the flag is already stored before conversion starts or the
     * converted file is handed back.
     */
    private static void setExtraMovieConverted(final Context context, final boolean converted) {
        context.getSharedPreferences("extraMoviePreferences", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("extraMovieConverted", converted)
                .commit();
    }

    /**
     * Calling this with no player does nothing; nulling the field lets playMenuMusic create a
     * fresh player later.
     */
    public static void releaseMusic() {
        if (musicPlayer != null) {
            musicPlayer.release();
        }
        musicPlayer = null;
    }

    /**
     * Skips copying when the binary exists, answers -version with exit code 0, and has a stored
     * version at least the APK's. Otherwise it overwrites the same file with each candidate in
     * turn until one runs.
     */
    public static FFmpegResult installFFmpeg(final Context context) {
        boolean isWorking = false;
        final File ffmpegFile = getFFmpegFile(context);
        if (ffmpegFile.exists() && isFFmpegWorking(context)
                && getFFmpegPreferences(context).getInt(PREFERENCE_FFMPEG_VERSION, 0) >= getApkFFmpegVersion(context))
            return FFmpegResult.SUCCESS;
        // The os.arch prefix picks the candidate lists: "armv7l" gives ARM, "i686" or "x86_64"
        // gives X86, and a value such as "aarch64" matches no prefix and stays UNKNOWN.
        final String osArch = System.getProperty("os.arch").toLowerCase(Locale.US);
        Log.i("FFmpegManager", "os.arch=" + osArch);
        Architecture arch = Architecture.UNKNOWN;
        if (osArch.startsWith("arm"))
            arch = Architecture.ARM;
        else if (osArch.startsWith("i686") || osArch.startsWith("x86") || osArch.startsWith("i386"))
            arch = Architecture.X86;
        else if (osArch.startsWith("mips"))
            arch = Architecture.MIPS;
        // Copied into a new list because the enum's Arrays.asList list has a fixed size and would
        // reject addAll.
        final List<Integer> resIds = new ArrayList<>(arch.ffmpegPieResIds);
        resIds.addAll(arch.ffmpegResIds);
        // Tries each bundled binary until one runs on this device
        for (int resId : resIds) {
            InputStream is = null;
            OutputStream os = null;
            boolean fileAdded = false;
            try {
                is = context.getResources().openRawResource(resId);
                os = new FileOutputStream(ffmpegFile);
                byte[] buffer = new byte[1024 * 10];
                int count;
                while ((count = is.read(buffer)) > 0) {
                    os.write(buffer, 0, count);
                }
                fileAdded = true;
            } catch (IOException ignored) {
            } finally {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
                try {
                    os.close();
                } catch (Exception ignored) {
                }
            }
            // A failed copy returns at once rather than moving on to the next resource.
            if (!fileAdded) {
                return FFmpegResult.INSTALL_ERROR;
            }
            // The freshly written file has no execute permission, so it is granted before the test
            // run.
            ffmpegFile.setExecutable(true);
            // Every candidate is written to the same path, so a binary that fails here is
            // overwritten by the next one.
            if (isFFmpegWorking(context)) {
                isWorking = true;
                break;
            }
        }
        // The version is stored only after a working binary is found, so a failed install is tried
        // again on the next call.
        if (isWorking) {
            getFFmpegPreferences(context).edit()
                    .putInt(PREFERENCE_FFMPEG_VERSION, getApkFFmpegVersion(context))
                    .commit();
            return FFmpegResult.SUCCESS;
        }
        // With no working candidate, the file is removed so the next call's exists() check fails
        // and installation starts over.
        ffmpegFile.delete();
        return FFmpegResult.ARCHITECTURE_NOT_SUPPORTED;
    }

    /**
     * A zero exit code from -version is the only test of a usable binary; a process that cannot
     * start gets exit code 31 from executeProcess and counts as not working.
     */
    private static boolean isFFmpegWorking(final Context context) {
        final List<String> command = new LinkedList<>();
        command.add(getFFmpegFile(context).getAbsolutePath());
        command.add("-version");
        return executeProcess(command, null).exitCode == 0;
    }

    private static File getFFmpegFile(final Context context) {
        return new File(context.getFilesDir(), FFMPEG_EXECUTABLE_FILENAME);
    }

    /**
     * Returns the earlier conversion only when the flag is set and ffmpeg reports exactly the
     * requested resolution. A probe that returns null throws on info.resolution, and that
     * exception, like any other, ends in null.
     */
    public static File getConvertedExtraMovie(final Context context, final Point resolution) {
        final boolean extraMovieConverted = context.getSharedPreferences("extraMoviePreferences", Context.MODE_PRIVATE)
                .getBoolean("extraMovieConverted", false);
        if (!extraMovieConverted) return null;
        try {
            File convertedExtraMovie = new File(MovieFiles.getFilesDir(context), CONVERTED_EXTRA_MOVIE_FILE_NAME);
            VideoInfo info = FFmpegManager.getVideoInfo(context, convertedExtraMovie);
            if (!info.resolution.equals(resolution)) return null;
            return convertedExtraMovie;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Copies the extraMovie.mp4 asset to a file, then scales and centre-crops it to resolution at
     * fps and the given bitrate. The converted flag is cleared first and set only after ffmpeg
     * succeeds, so an interrupted run leaves the flag false.
     */
    public static File createExtraMovie(final Context context, final Point resolution, final float fps,
                                        final int videoBitrateKbps, final EditorTaskRef task) {
        setExtraMovieConverted(context, false);
        boolean assetCopied = false;
        InputStream assetStream = null;
        OutputStream fileStream = null;
        try {
            assetStream = context.getAssets().open("extraMovie.mp4");
            fileStream = new FileOutputStream(MovieFiles.getExtraMovieFile(context).getAbsolutePath());
            byte[] buffer = new byte[1024 * 10];
            int count;
            while ((count = assetStream.read(buffer)) != -1) {
                fileStream.write(buffer, 0, count);
            }
            fileStream.flush();
            assetCopied = true;
        } catch (Exception ignored) {
        } finally {
            if (assetStream != null) {
                try {
                    assetStream.close();
                } catch (IOException ignored) {
                }
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        // A failed asset copy returns null here, and the converted flag stays false.
        File extraMovieFile = assetCopied ? MovieFiles.getExtraMovieFile(context) : null;
        if (extraMovieFile == null) return null;
        final File convertedExtraMovie = new File(MovieFiles.getFilesDir(context), CONVERTED_EXTRA_MOVIE_FILE_NAME);
        float duration;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(extraMovieFile.getAbsolutePath());
            // Metadata duration is in milliseconds: "12500" gives 12.5 seconds.
            duration = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000f;
        } catch (Exception e) {
            // If the retriever fails, ffmpeg's probe supplies the duration, and 1 second is used
            // when that gives none either.
            VideoInfo extraMovieInfo = getVideoInfo(context, extraMovieFile);
            duration = extraMovieInfo != null && extraMovieInfo.duration != null ? extraMovieInfo.duration : 1;
        } finally {
            if (mediaMetadataRetriever != null) {
                try {
                    mediaMetadataRetriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        // The duration found above is passed as the total to the progress listener built on task.
        ClampedProgressListener progressListener = new ClampedProgressListener(duration, task);
        FrameTimeParser frameTimeParser = new FrameTimeParser(progressListener);
        // The extra 0.1 puts both scaled sides a little above the target before cropping. For
        // example, 1920x1080 to 1280x720 gives max(1280.1/1920, 720.1/1080)*1920 ≈ 1280.2 wide.
        PointF zoomedResolution = new PointF(resolution.x + 0.1f, resolution.y + 0.1f);
        final List<String> command = new LinkedList<>();

        command.add(getFFmpegFile(context).getAbsolutePath());
        command.add("-y");
        command.add("-i"); command.add(extraMovieFile.getAbsolutePath());
        command.add("-c:v"); command.add("mpeg4");
        // Taking the larger of the two ratios makes the scaled frame cover the target in both
        // directions; -1 keeps the aspect ratio for the height, and the crop then cuts the centred
        // resolution.x by resolution.y area.
        command.add("-filter_complex"); command.add(String.format(Locale.US,
                "scale='max(%s/iw, %s/ih)*iw':-1 [scaled];[scaled] crop=%d:%d:(iw-ow)/2:(ih-oh)/2 [out]",
                formatFloat(zoomedResolution.x), formatFloat(zoomedResolution.y), resolution.x, resolution.y));
        command.add("-map"); command.add("[out]");
        command.add("-r"); command.add(formatFloat(fps));
        // 2500 kbit/s becomes "2500.0000k".
        command.add("-b:v"); command.add(formatFloat(videoBitrateKbps) + "k");
        command.add("-strict"); command.add("experimental");
        command.add(convertedExtraMovie.getAbsolutePath());

        final FFmpegOutput convertResult = runFFmpegCommand(context, command, frameTimeParser);
        Log.i("createExtraMovie", "convertResult=" + convertResult.getResult());
        if (convertResult.getResult() != FFmpegResult.SUCCESS) {
            // A failed run deletes any partial output and returns null with the converted flag
            // still false.
            convertedExtraMovie.delete();
            Log.e("createExtraMovie", "convertError=" + convertResult.log);
            return null;
        }
        setExtraMovieConverted(context, true);
        return convertedExtraMovie;
    }

    /**
     * MediaPlayer.create returns null when it fails, so the field stays null and the next call
     * tries again.
     */
    public static void playMenuMusic(final Context context) {
        if (musicPlayer == null) {
            musicPlayer = MediaPlayer.create(context, R.raw.menumusic);
        }
        if (musicPlayer != null) {
            musicPlayer.setLooping(true);
            musicPlayer.start();
        } else {
            Log.d("MusicManager", "Player not created");
        }
    }

    public static void pauseMusic() {
        if (musicPlayer != null) {
            musicPlayer.pause();
        }
    }

    // The stored value marks the unlocked full version
    public static boolean isFullVersion(final Context context) {
        return context.getSharedPreferences("UsagePreferences", Context.MODE_PRIVATE)
                .getInt("fullVersion", 0) == 272931341;
    }

    /**
     * Writes the marker value when set is true and 0 otherwise, and isFullVersion reads 0 as not
     * full.
     */
    public static void setFullVersion(final Context context, final boolean set) {
        context.getSharedPreferences("UsagePreferences", Context.MODE_PRIVATE).edit()
                .putInt("fullVersion", set ? 272931341 : 0).commit();
    }

    /**
     * Returns the probe's VideoInfo only when probeMedia marked the result SUCCESS, otherwise
     * null.
     */
    private static VideoInfo getVideoInfo(final Context context, final File file) {
        final FFmpegOutput output = probeMedia(context, file.getAbsolutePath());
        return output.getResult() == FFmpegResult.SUCCESS ? ((VideoInfo)output.getData()) : null;
    }

    /**
     * Parses the first line of the raw version_ffmpeg resource as an integer; any failure, such as
     * non-numeric text, gives 0.
     */
    static protected int getApkFFmpegVersion(Context context) {
        InputStream stream = null;
        try {
            stream = context.getResources().openRawResource(R.raw.version_ffmpeg);
            return Integer.parseInt(new BufferedReader(new InputStreamReader(stream)).readLine());
        } catch (Exception e) {
            Log.e("FFmpegManager", "readApkFFmpegVersion exception", e);
            return 0;
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Adds symlinked frames after the effect's frames, repeating start..end-1 up to min(step,
     * maxRepeatLoopsCount) times. Example: 30 frames, range 10..20, step 5 and max 3 give 30 links,
     * expl_31..expl_60, which point to expl_10..expl_19 three times over.
     */
    public static boolean prepareEffectFrames(final Context context, final VideoItem item, final int maxRepeatLoopsCount) {
        VideoItem.SpanRange spanRange = item.getRange();
        int repeatLoopsCount = Math.min(spanRange.step, maxRepeatLoopsCount);
        int loopSize = spanRange.end - spanRange.start;
        int loopFramesCount = repeatLoopsCount * loopSize;
        int lastFrameToCreateNumber = item.getFrameCount() + loopFramesCount;
        Log.i("test", "maxRepeatLoopsCount=" + maxRepeatLoopsCount);
        Log.i("test", "lastFrameToCreateNumber=" + lastFrameToCreateNumber);
        Log.i("test", "lastPreparedFrameNumber=" + FFmpegManager.getPreparedFrame(context, item));
        // Does nothing when the stored count already reaches the target, for example 60 stored and
        // 60 needed; a later call with a smaller maxRepeatLoopsCount needs no new links.
        if (lastFrameToCreateNumber <= FFmpegManager.getPreparedFrame(context, item))
            return true;
        boolean result = false;
        final File effectFolder = MovieFiles.getEffectFile(context, item.getCode());
        final File scriptFile = new File(effectFolder, "script.sh");
        try {
            // The script is rebuilt from scratch on every run rather than appended to.
            scriptFile.delete();
            // Extends the effect by symlinking repeated loop frames
            final BufferedWriter scriptWriter = new BufferedWriter(new FileWriter(scriptFile));
            for (int i = 0; i < loopFramesCount; ++i) {
                // Link names are relative because the script runs in the effect folder. %02d only
                // sets a minimum width, so frame 100 prints as "expl_100".
                scriptWriter.write(String.format(Locale.US, "ln -s expl_%02d.webp expl_%02d.webp",
                        spanRange.start + i % loopSize, item.getFrameCount() + 1 + i));
                scriptWriter.newLine();
            }
            scriptWriter.flush();
            try {
                scriptWriter.close();
            }
            catch (Exception ignored) { }
            // effectFolder is the working directory, so the relative link names resolve inside it.
            final Process process = Runtime.getRuntime().exec(
                    new String[] {"sh", "script.sh"}, null, effectFolder);
            process.waitFor();
            // sh reports the exit status of the script's last command.
            result = process.exitValue() == 0;
            process.destroy();
            if (result) {
                // The target frame number is stored only on success, so a failed run is redone on
                // the next call.
                context.getSharedPreferences("effects", Context.MODE_PRIVATE).edit()
                        .putInt(String.valueOf(item.getCode()), lastFrameToCreateNumber)
                        .commit();
            }
        }
        catch (Exception e) {
            Log.e("EditorTask", "prepare effect exception", e);
            result = false;
        }
        return result;
    }

    /**
     * Joins the files listed in inputFile with ffmpeg's concat demuxer, where -safe 0 accepts
     * absolute paths in the list. With copy the streams are copied without re-encoding; otherwise
     * ffmpeg chooses codecs from the output name and encodes audio at 96k.
     */
    public static FFmpegResult concatAndEncode(final Context context, final File inputFile, final String output,
                                               final boolean copy, final Marker marker) {
        List<String> command = new LinkedList<>();
        command.add(getFFmpegFile(context).getAbsolutePath());
        command.add("-y");
        command.add("-safe"); command.add("0");
        command.add("-f"); command.add("concat");
        command.add("-i"); command.add(inputFile.getAbsolutePath());
        command.add("-strict"); command.add("-2");
        command.add("-b:a"); command.add("96k");
        if (copy) { command.add("-c"); command.add("copy"); }
        command.add(output);
        return runFFmpegCommand(context, command, marker).getResult();
    }

    public static FFmpegOutput mixAudio(final Context context, final File videosListFile,
                                        final String movieAudio, final String effectAudio,
                                        final float backgroundVolume, final float delay, final String output,
                                        final Marker marker) {
        // Delay in milliseconds for adelay, at least 1: 0.25 s gives 250, and 0 or a negative
        // delay gives 1.
        final int delayMs = Math.max((int)(delay * 1000f), 1);
        // Input 2 exists only with movie audio, so only that branch of the filter graph refers to
        // [2:a].
        final boolean hasMovieAudio = !TextUtils.isEmpty(movieAudio);
        final List<String> command = new LinkedList<>();
        command.add(getFFmpegFile(context).getAbsolutePath());
        command.add("-y");
        command.add("-safe"); command.add("0");
        command.add("-f"); command.add("concat");
        command.add("-i"); command.add(videosListFile.getAbsolutePath());
        command.add("-i"); command.add(effectAudio);
        if (hasMovieAudio) { command.add("-i"); command.add(movieAudio); }
        command.add("-filter_complex"); if (hasMovieAudio) {
            // Movie audio at backgroundVolume is mixed with the delayed effect audio, and amix
            // stops with its first input, the movie audio. apad then adds endless silence, so
            // -shortest ends the output with the video.
            command.add(String.format(Locale.US, "[2:a]volume=%s[movieAud];"+
                            "[1:a]adelay=%d|%d[effAud];[movieAud][effAud]amix=duration=first[mixedAud];[mixedAud]apad[outAud]",
                    formatFloat(backgroundVolume), delayMs, delayMs));
        }
        else {
            // The delay is given twice, once for each channel of a stereo track.
            command.add(String.format(Locale.US, "[1:a]adelay=%d|%d[effAud];[effAud]apad[outAud]", delayMs, delayMs));
        }
        // Video from the concat list is copied unchanged; only the audio is encoded.
        command.add("-map"); command.add("0:v");
        command.add("-map"); command.add("[outAud]");
        command.add("-c:v"); command.add("copy");
        command.add("-c:a"); command.add("aac");
        command.add("-b:a"); command.add("96k");
        command.add("-ar"); command.add("44100");
        command.add("-strict"); command.add("experimental");
        command.add("-shortest");
        command.add(output);

        return runFFmpegCommand(context, command, marker);
    }

    /**
     * Overlays an image sequence, starting at frame effectStartNumber and shifted by effectDelay
     * seconds, centred on the part of videoFile from videoStart lasting videoDuration seconds. The
     * output is mpeg4 at 2500k and fps, with no audio.
     */
    public static FFmpegOutput buildEffectVideo(final Context context, final String videoFile, final float videoStart, final float videoDuration,
                                                final String effectFile, final int effectStartNumber, final float effectFps, final float effectDelay,
                                                final Point resolution,
                                                final Transpose transposePre, final Transpose transposePost, final boolean endAll,
                                                final float fps, final String outputFile, final Marker marker) {
        final List<String> command = new LinkedList<>();
        command.add(getFFmpegFile(context).getAbsolutePath());
        command.add("-y");
        // Runs -noautorotate with -version to see whether this build accepts the option. When it
        // does, ffmpeg leaves the input unrotated and only the explicit transposes turn it.
        boolean supportsNoAutorotate = true;
        List<String> testCommand = new LinkedList<>();
        testCommand.add(getFFmpegFile(context).getAbsolutePath());
        testCommand.add("-noautorotate");
        testCommand.add("-version");
        if (executeProcess(testCommand, null).exitCode != 0) {
            supportsNoAutorotate = false;
        }
        if (supportsNoAutorotate) {
            command.add("-noautorotate");
        }
        command.add("-ss"); command.add(formatFloat(videoStart));
        command.add("-t"); command.add(formatFloat(videoDuration));
        command.add("-i"); command.add(videoFile);
        command.add("-framerate"); command.add(formatFloat(effectFps));
        command.add("-start_number"); command.add(String.valueOf(effectStartNumber));
        command.add("-i"); command.add(effectFile);
        // Input 0 is transposed by transposePre, then by transposePost, then scaled to resolution;
        // CLOCK and NONE give "[0:v] transpose=1,  scale=1280:720 [sVideo]". Input 1 is scaled to
        // cover resolution at its own aspect ratio, and its timestamps are shifted by effectDelay
        // rounded to two decimals. endAll selects overlay's eof_action: endall or pass.
        command.add("-filter_complex"); command.add(
                new StringBuilder()
                        .append(String.format(Locale.US,
                                "[0:v] %s %s scale=%d:%d [sVideo]",
                                transposePre != Transpose.NONE ? ("transpose=" + transposePre.value + ",") : "",
                                transposePost != Transpose.NONE ? ("transpose=" + transposePost.value + ",") : "",
                                resolution.x,
                                resolution.y))
                        .append(String.format(Locale.US,
                                ";[1:v] scale='max(%d/iw, %d/ih)*iw':-1, setpts=PTS+%.2f/TB [eff]",
                                resolution.x, resolution.y, effectDelay))
                        .append(String.format(Locale.US,
                                ";[sVideo][eff] overlay=x=(W-w)/2:y=(H-h)/2:shortest=1:eof_action=%s, setsar=1/1 [out]",
                                endAll ? "endall" : "pass")).toString());
        command.add("-map"); command.add("[out]");
        command.add("-strict"); command.add("experimental");
        command.add("-c:v"); command.add("mpeg4");
        command.add("-b:v"); command.add("2500k");
        command.add("-r"); command.add(formatFloat(fps));
        // -an leaves the output without an audio stream.
        command.add("-an");
        command.add(outputFile);

        return runFFmpegCommand(context, command, marker);
    }

    /**
     * Four fixed decimals with Locale.US so the separator is always a dot: 29.97f gives "29.9700".
     */
    private static String formatFloat(float value) {
        return String.format(Locale.US, "%.4f", value);
    }

    /**
     * The command has an input but no output, so ffmpeg exits with an error. The result therefore
     * rests on whether VideoInfo could be built from the log, not on the exit code.
     */
    public static FFmpegOutput probeMedia(final Context context, final String path) {
        final List<String> probeCommand = new LinkedList<>();
        probeCommand.add(FFmpegManager.getFFmpegFile(context).getAbsolutePath());
        probeCommand.add("-hide_banner");
        probeCommand.add("-i"); probeCommand.add(path);
        final FFmpegOutput probeInfo = runFFmpegCommand(context, probeCommand, null);
        if (probeInfo.log != null) {
            // Matches lines such as "Stream #0:0(und): Video: ..."; the optional group allows
            // language tags after the stream index.
            final Pattern videoPattern = Pattern.compile("\\s*Stream #\\d+:\\d+(\\(\\w+\\)\\s*)*:\\s*Video");
            final Pattern audioPattern = Pattern.compile("\\s*Stream #\\d+:\\d+(\\(\\w+\\)\\s*)*:\\s*Audio");
            final Pattern resolutionPattern = Pattern.compile(",\\s*(\\d+)x(\\d+)\\s*");
            final Pattern rotationPattern = Pattern.compile("\\s*rotate\\s*:\\s*(\\-?\\d+)");
            // "Duration: 00:01:02.50," gives (0*60+1)*60+2+0.50 = 62.5 s. The start time on the
            // same line, such as "start: -0.021000", keeps its sign, and a start without decimals
            // does not match.
            final Pattern durationPattern = Pattern.compile("\\s*Duration:\\s*(\\d+):(\\d+):(\\d+)(\\.\\d+)?,");
            final Pattern startTimePattern = Pattern.compile("\\s*start:\\s*(-)?([0-9]+(\\.[0-9]+))");
            try {
                Point resolution = null;
                Integer rotation = null;
                Float duration = null;
                Float durationStartTime = null;
                boolean videoParsed = false;
                boolean hasAudio = false;
                for (String str : probeInfo.log.split("\\r?\\n")) {
                    Matcher matcher;
                    // Only the first Duration line is used; every later line goes to the stream
                    // checks.
                    if (duration == null && (matcher = durationPattern.matcher(str)).find()) {
                        duration = (Integer.parseInt(matcher.group(1)) * 60 + Integer.parseInt(matcher.group(2))) * 60
                                + Integer.parseInt(matcher.group(3)) + (matcher.group(4) != null ? Float.parseFloat(matcher.group(4)) : 0);
                        matcher = startTimePattern.matcher(str);
                        if (matcher.find()) {
                            durationStartTime = (matcher.group(1) != null ? -1 : 1) * Float.parseFloat(matcher.group(2));
                        }
                    }
                    else {
                        // Only the first video stream line sets the resolution, taken from a ",
                        // 1920x1080" fragment; without that fragment the resolution stays null.
                        if (!videoParsed && videoPattern.matcher(str).find()) {
                            matcher = resolutionPattern.matcher(str);
                            if (matcher.find()) {
                                int width = Integer.parseInt(matcher.group(1));
                                int height = Integer.parseInt(matcher.group(2));
                                resolution = new Point(width, height);
                            }
                            videoParsed = true;
                            // Skips the rotation and audio checks for the video stream line.
                            continue;
                        }
                        // The first rotate line wins, such as "rotate : 90" giving 90; when none
                        // is found, 0 is used below.
                        if (rotation == null) {
                            matcher = rotationPattern.matcher(str);
                            if (matcher.find()) {
                                rotation = Integer.parseInt(matcher.group(1));
                                continue;
                            }
                        }
                        if (!hasAudio && audioPattern.matcher(str).find())
                            hasAudio = true;
                    }
                }
                // A parse failure, such as an out-of-range number, skips setData and leaves the
                // result unset.
                probeInfo.setData(new VideoInfo(resolution, rotation != null ? rotation : 0, duration, durationStartTime, hasAudio));
            } catch (Exception e) {
                Log.e("FFmpegManager", "extractVideoInfo exception", e);
            }
        }
        // Success depends only on data being set, so the failing exit of the probe-only command
        // does not count against it.
        if (probeInfo.data != null)
            probeInfo.result = FFmpegResult.SUCCESS;
        return probeInfo;
    }

    /**
     * Every command first installs or checks the binary; an install failure returns exit code 1,
     * an empty log and the install result.
     */
    private static FFmpegOutput runFFmpegCommand(final Context context, final List<String> command, final Marker marker) {
        final FFmpegResult installResult = installFFmpeg(context);
        if (installResult != FFmpegResult.SUCCESS) {
            return new FFmpegOutput(command, "", 0, 1, installResult);
        }

        final FFmpegOutput ffmpegOutput = executeProcess(command, marker);
        ffmpegOutput.setResult(ffmpegOutput.exitCode == 0 ? FFmpegResult.SUCCESS : FFmpegResult.OPERATION_ERROR);
        return ffmpegOutput;
    }

    /**
     * A start failure returns exit code 31 with the stack trace as the log. An interrupted wait on
     * the process keeps the default exit code 15. The result is left null for runFFmpegCommand to
     * set.
     */
    private static FFmpegOutput executeProcess(final List command, final Marker marker) {
        final long startTime = System.nanoTime();
        final StringBuilder log = new StringBuilder();
        final ProcessBuilder processBuilder = new ProcessBuilder(command);
        final Process process;
        try {
            process = processBuilder.start();
        } catch (IOException e) {
            Log.e("FFmpegManager", "IOException starting process", e);
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            final String stackTrace = sw.toString();
            return new FFmpegOutput(command, stackTrace, 0, 31, null);
        }

        // Output is read on its own thread while waitFor blocks here, so the process does not
        // stall on a full output pipe.
        final ProcessOutputReader processReader = new ProcessOutputReader(process, marker, log);
        final Thread thread = new Thread(processReader);
        thread.start();

        int exitCode = 15;
        try {
            try {
                exitCode = process.waitFor();
                // Joining the reader makes sure log holds all output before it is turned into a
                // string.
                thread.join();
            }
            catch (InterruptedException e) {
                Log.e("FFmpegManager", "Process interrupted!", e);
            }
        }
        finally {
            // destroy in finally also ends the process when the wait was interrupted.
            process.destroy();
        }

        // Elapsed time in seconds: 2,500,000,000 ns divided by 1e9 gives 2.5.
        return new FFmpegOutput(command, log.toString(),
                (System.nanoTime() - startTime) / 1e9f, exitCode, null);
    }
}
