/*
 * Exports a trimmed video with an effect overlay as a background task, producing a timestamped
 * output file and its thumbnail. It prepares the effect frames, installs and probes FFmpeg, and
 * fits the source into a 960x540 box with rotation transposes. It then splits the cut duration
 * into equal parts that worker threads render at the same time, while this thread builds any
 * missing extra movie and loops the effect sound. After joining the workers, it concatenates the
 * parts and the extra movie with mixed audio. Workers and helpers get this task and report through
 * result, setError, markNoSpaceError and progressMap. publishTotalProgress weights these reports
 * by phase, and onPostExecute either opens the player or shows an error dialog.
 */
package dalvitor.actionmovie.free;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;
import android.widget.ProgressBar;

import dalvitor.actionmovie.free.FFmpegManager.FFmpegResult;
import dalvitor.actionmovie.free.FFmpegManager.Transpose;

import com.mobile.bizo.common.FileHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EditorTask extends AsyncTask<Void, Integer, Void> {
    /**
     * Integer scale for publishProgress: onProgressUpdate divides the first value by the second
     * and maps the ratio onto the bar's own max, so 500 of 1000 on a bar with max 100 shows 50.
     */
    private static final float PROGRESS_BAR_MAX = 1000;
    /**
     * Applied after calculateThreadCount; each thread renders one part, so this also caps the
     * number of part files.
     */
    private static final int MAX_THREADS_NUM = 3;
    private static final String VIDEOS_LIST_FILE_NAME = "videosList.txt";

    /**
     * Fitting box with a long side of 960 and a short side of 540; doInBackground compares sides
     * by min and max, so portrait sources fit as 540x960.
     */
    public static final Point TARGET_SIZE = new Point(960, 540);

    final File sourceFile;
    private final int startTimeMs;
    private final int endTimeMs;
    /**
     * May be null when passed in; doInBackground then fills it, together with rotation, from the
     * FFmpeg probe.
     */
    private Point sourceResolution;
    /**
     * Kept in 0..359 by the constructor; only 90, 180 and 270 change the target size or
     * transposes.
     */
    private int rotation;

    private ProgressBar progressBar;
    VideoItem effectSettings;

    /**
     * Guards only error, so that concurrent setError calls keep exactly one throwable.
     */
    private final Object lock = new Object();
    private Throwable error;

    FrameChooser frameChooser = null;
    /**
     * Any failed step sets a non-success value; finishProcessing and onPostExecute branch on it,
     * and concatenation runs only while it is still SUCCESS after the joins.
     */
    Result result = Result.SUCCESS;
    private int lastProgressValue = 0;
    /**
     * Set by markNoSpaceError; when true, onPostExecute skips the crash report.
     */
    private boolean noSpaceError = false;
    /**
     * Number of parts; it also bounds the list written by writeVideosListFile and divides the sum
     * in averageProgress.
     */
    private int threadCount;
    private Thread[] threads;
    /**
     * Folder to store temporary video files.
     */
    private final File videosDir;
    /**
     * Final output file.
     */
    private File outputFile;

    /**
     * Thumbnail of the final output file.
     */
    private File thumbFile;
    /**
     * Read only in onPostExecute, where together with exactly one recorded exit-code-9 occurrence
     * it suppresses the crash report.
     */
    boolean retryAllowed = false;
    /**
     * Synchronized wrapper; averageProgress still locks on it while iterating, because Java
     * requires holding a synchronized map's lock to iterate its views.
     */
    final Map<Integer, Float> progressMap = Collections.synchronizedMap(new HashMap<Integer, Float>());
    /**
     * Collects named values during the export that are sent with logger.report on failure.
     */
    final CrashReportHelper logger = new CrashReportHelper("\nCUSTOMDATA_");

    // weights of the processing phases and progress values of single phases
    float effectProgress, extraMovieProgress, concatProgress, extraMovieDuration, extraMovieDone, concatDone;

    /**
     * Does file work on the calling thread: it creates and empties the videos folder and names the
     * output and thumbnail with the same timestamp so the two files pair up.
     */
    public EditorTask(FrameChooser frameChooser, ProgressBar progressBar, File sourceFile, int startTimeMs, int endTimeMs,
            VideoItem effectSettings, Point sourceResolution, int rotation) {
        this.progressBar = progressBar;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.effectSettings = effectSettings;

        this.frameChooser = frameChooser;
        this.sourceFile = sourceFile;
        this.sourceResolution = sourceResolution;
        // Double modulo keeps negative input in range, e.g. -90 gives ((-90 % 360) + 360) % 360 =
        // 270.
        this.rotation = ((rotation % 360) + 360) % 360;

        File f = new File(MovieFiles.getFilesDir(frameChooser), "videos");
        f.mkdirs();
        // Removes part files left by an earlier export before any new part is written.
        deleteFiles(f);
        this.videosDir = f;

        Date now = new Date();
        // Time fields use dots instead of colons, and Locale.US keeps the digits ASCII in the file
        // names.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss", Locale.US);
        final String dateTime = dateFormat.format(now);
        this.outputFile = new File(MovieFiles.getBoothDir(), "video_" + dateTime + ".mp4");
        this.thumbFile = new File(MovieFiles.getThumbsDir(frameChooser), "video_" + dateTime + ".jpg");
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        long startNanos = System.nanoTime();
        // If a previous run left the exit-code-9 flag set, count it once in the persisted counter
        // and clear the flag; the counter later caps threads at 2 and drives the retry check in
        // onPostExecute.
        if (getPreferences().getBoolean("ffmpegExitCode9", false)) {
            incrementExitCodeOccurrences();
            getPreferences().edit().putBoolean("ffmpegExitCode9", false).commit();
        }

        File concatResultFile = null;

        try {
            Log.i("test", "prepareEffect start");

            // Clip length in ms times 21 frames per second, capped at 7500; e.g. 4000 ms gives 84
            // frames.
            int maxFrameToCreate = (int) Math.min(2500 * 3f, (endTimeMs - startTimeMs) * 21f / 1000f);
            int frameStep = effectSettings.getRange().getSpan();

            // Whole frames divided by the range span, plus one for a partial last step; e.g. 210
            // frames with span 3 prepares 71.
            FFmpegManager.prepareEffectFrames(frameChooser, effectSettings, maxFrameToCreate / frameStep + 1);
            Log.i("test", "prepareEffect end");
            final String effectSoundPath = MovieFiles.getEffectSoundFile(frameChooser, effectSettings.getCode()).getAbsolutePath();
            // printf-style pattern with a two-digit frame index, expanded by FFmpeg when it reads
            // the effect frames.
            final String effectFramesPath = MovieFiles.getEffectFile(frameChooser, effectSettings.getCode()).getAbsolutePath() + File.separator + "expl_%02d.webp";

            // End time measured from the start of the source, not from startTimeMs; the effect
            // start is kept separately.
            float videoDuration = endTimeMs / 1000f;

            float effectStartTime = startTimeMs / 1000f;

            float originalEffectEndTime = videoDuration;
            // if locked, the video is cut where the effect frames end
            if (effectSettings.isLocked()) {
                VideoItem.SpanRange span = effectSettings.getRange();
                int frameCount = effectSettings.getFrameCount();
                int step = span.step;

                // When locked, the effect lasts (end - start) * step frames plus its frame count, at
                // 21 frames per second, counted from the effect start; e.g. range 0..50, step 2, 21
                // frames gives (100 + 21) / 21 = 5.76 s after the start.
                originalEffectEndTime = ((span.end - span.start) * step + frameCount) / 21f + effectStartTime;
            }
            // The cut ends at whichever comes first; e.g. a 10 s end with a locked effect ending
            // at 7.76 s cuts to 7.76 s.
            float cuttedVideoDuration = Math.min(videoDuration, originalEffectEndTime);
            logger.putValue("effectStartTimeSec", effectStartTime);
            logger.putValue("videoDuration", videoDuration);
            logger.putValue("cuttedVideoDuration", cuttedVideoDuration);
            logger.putValue("sourceResolution", sourceResolution);

            // Without FFmpeg nothing can run, so the task ends early; finishProcessing(null)
            // deletes the output path.
            FFmpegResult installResult = FFmpegManager.installFFmpeg(frameChooser);
            logger.putValue("installInfo", installResult);
            if (installResult != FFmpegResult.SUCCESS) {
                Log.e("install", "" + installResult);
                result = Result.UNKNOWN_ERROR;
                return finishProcessing(null);
            }

            boolean hasAudio = false;
            // hasAudio stays false unless the probe succeeds and reports audio; the probed
            // resolution and rotation are used only when none were passed in.
            FFmpegOutput probeResult = FFmpegManager.probeMedia(frameChooser, sourceFile.getAbsolutePath());
            if (probeResult.getResult() == FFmpegResult.SUCCESS) {
                final VideoInfo videoInfo = (VideoInfo) probeResult.getData();
                hasAudio = videoInfo != null && videoInfo.hasAudio;

                if (sourceResolution == null && videoInfo != null && videoInfo.resolution != null) {
                    sourceResolution = videoInfo.resolution;
                    rotation = videoInfo.rotation;
                }
            }

            // Without a resolution the scaling below cannot be computed.
            if (sourceResolution == null) {
                result = Result.UNKNOWN_ERROR;
                return finishProcessing(null);
            }

            Point targetResolution = new Point(sourceResolution);

            // Short sides and long sides are compared separately and the smaller ratio wins, so
            // 1920x1080 gives min(540/1080, 960/1920) = 0.5 and becomes 960x540, while 640x360
            // (scale 1.5) stays unchanged because only downscaling is applied.
            float scaleW = (float) Math.min(TARGET_SIZE.x, TARGET_SIZE.y) / Math.min(sourceResolution.x, sourceResolution.y);
            float scaleH = (float) Math.max(TARGET_SIZE.x, TARGET_SIZE.y) / Math.max(sourceResolution.x, sourceResolution.y);
            float scale = Math.min(scaleW, scaleH);

            if (scale < 1f) {
                targetResolution.set((int) (sourceResolution.x * scale), (int) (sourceResolution.y * scale));
            }

            // Rotated sources are shown with swapped sides, so the target is swapped to match the
            // displayed orientation.
            if (rotation == 90 || rotation == 270) {
                targetResolution = new Point(targetResolution.y, targetResolution.x);
            }

            Transpose transposePre = Transpose.NONE;
            Transpose transposePost = Transpose.NONE;

            // A 90 turn gets one clockwise transpose before and 270 one counterclockwise; 180 gets
            // clockwise both before and after, two quarter turns in all.
            if (rotation == 90) {
                transposePre = Transpose.CLOCK;
            } else if (rotation == 180) {
                transposePre = Transpose.CLOCK;
                transposePost = Transpose.CLOCK;
            } else if (rotation == 270) {
                transposePre = Transpose.CCLOCK;
            }

            // A cached extra movie for this resolution; null means it must be built below, which
            // adds a progress weight of 5.
            File convertedExtraMovie = FFmpegManager.getConvertedExtraMovie(frameChooser, targetResolution);
            logger.putValue("getConvertedExtraMovie", convertedExtraMovie);
            float neededExtraProgress = (convertedExtraMovie == null) ? 5f : 0f;
            float neededEffectProgress = cuttedVideoDuration * 2f;
            // Phase weights normalised to 1; e.g. 7.76 s with no cached extra gives effect 15.52,
            // extra 5 and concat 2, sum 22.52, so 0.689, 0.222 and 0.089.
            float progressSum = neededExtraProgress + neededEffectProgress + 2f;
            effectProgress = neededEffectProgress / progressSum;
            extraMovieProgress = neededExtraProgress / progressSum;
            concatProgress = 2f / progressSum;

            threadCount = calculateThreadCount(cuttedVideoDuration, convertedExtraMovie == null);
            threadCount = Math.min(MAX_THREADS_NUM, threadCount);
            logger.putValue("threadsNum", threadCount);
            // Sized before startThreads fills it, since the join loop and writeVideosListFile walk
            // all threadCount entries.
            threads = new Thread[threadCount];
            // The last effect frame index is at least the frame count.
            int newEffectLastIndex = Math.max(effectSettings.getFrameCount(), FFmpegManager.getPreparedFrame(frameChooser, effectSettings));

            // creating video parts
            startThreads(effectStartTime, effectFramesPath, cuttedVideoDuration, targetResolution, transposePre, transposePost, newEffectLastIndex);

            // The extra movie is built on this thread while the part threads are already running.
            long extraMovieStartNanos = System.nanoTime();
            if (convertedExtraMovie == null) {
                // prepare extra movie
                convertedExtraMovie = FFmpegManager.createExtraMovie(frameChooser, targetResolution, 21f, 2500, new EditorTaskHolder(this));
                logger.putValue("convertExtraMovie", convertedExtraMovie);
            }
            Log.e("time", "extraMovieTime=" + ((System.nanoTime() - extraMovieStartNanos) / 1000000));

            String effectAudioPath = effectSoundPath;
            // Looped over the span from effect start to video end; if looping fails, the raw sound
            // file path is used instead.
            File effectAudio = prepareEffectAudio(effectSoundPath, videoDuration - effectStartTime);
            if (effectAudio != null) {
                effectAudioPath = effectAudio.getAbsolutePath();
            }

            // Wait for all threads to finish
            for (Thread t : threads) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    // just in case, continue joining until all threads have finished
                    Log.e("EditorTask", "Thread interrupted", e);
                    continue;
                }
            }

            if (result == Result.SUCCESS) {
                // The list names the parts in index order, which is time order, followed by the
                // extra movie.
                File videosList = writeVideosListFile(convertedExtraMovie);

                long concatStartNanos = System.nanoTime();
                // Length of the whole result, used by the progress listener to turn FFmpeg frame
                // times into a fraction.
                float totalDuration = cuttedVideoDuration + extraMovieDuration;
                File videoFile = MovieFiles.getVideoFile(frameChooser);
                // Removes a stale internal video so FFmpeg writes a fresh file.
                videoFile.delete();
                // Source audio is passed only when the probe found an audio stream.
                String concatAudioPath = !hasAudio ? null : sourceFile.getAbsolutePath();

                FFmpegOutput concatResult = FFmpegManager.mixAudio(frameChooser, videosList, concatAudioPath, effectAudioPath, 2f, effectStartTime,
                        videoFile.getAbsolutePath(), new FrameTimeParser(new EditorProgressListener(this, totalDuration)));
                Log.e("time", "concatTime=" + ((System.nanoTime() - concatStartNanos) / 1000000));
                Log.i("concat", "concatResult=" + concatResult.getResult());
                logger.putValue("concatInfo", concatResult);
                // On failure the log is checked for a full disk, and the exit code is recorded as
                // the first error unless another was already set.
                if (concatResult.getResult() != FFmpegResult.SUCCESS) {
                    Log.e("concat", "concat error, log=" + concatResult.log);
                    result = Result.UNKNOWN_ERROR;
                    markNoSpaceError(concatResult.log);
                    setError(new ConcatException(concatResult.exitCode));
                } else {
                    // Tracks where the finished video lives: it stays at the internal file if the
                    // copy fails, and finishProcessing then treats that file as the result.
                    concatResultFile = videoFile;
                    try {
                        // copy result file to the output file
                        FileHelper.copyFile(videoFile, outputFile);
                        concatResultFile = outputFile;
                        videoFile.delete();
                    } catch (IOException e1) {
                        // report it, the result video stays in its temporary place
                        logger.putValue("concatCopyFailed", e1);
                    }
                }

                // clean up files
                deleteFiles(videosDir);
                // Deleted after the folder sweep.
                videosList.delete();
            }

            if (effectAudio != null) {
                effectAudio.delete();
            }
            // Fills the bar completely.
            publishProgress((int) PROGRESS_BAR_MAX, (int) PROGRESS_BAR_MAX);
        } catch (Throwable e) {
            // Any throwable, including one from FFmpegManager calls, ends as UNKNOWN_ERROR but
            // still reaches finishProcessing.
            result = Result.UNKNOWN_ERROR;
            setError(e);
        }
        Log.i("EditorTask", "processing time=" + ((System.nanoTime() - startNanos) / 1000000) + " ms");

        return finishProcessing(concatResultFile);
    }

    /**
     * On success with the copy done, it writes a thumbnail and asks the media scanner to index the
     * file; on failure it deletes the output. outputFile is then replaced by concatResultFile,
     * which is null on early returns and is the internal file when the copy failed.
     */
    private Void finishProcessing(File concatResultFile) {
        if (result == Result.SUCCESS) {
            // Create thumb for created video
            if (outputFile.equals(concatResultFile)) {
                createThumb(outputFile, thumbFile);

                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(outputFile));
                frameChooser.sendBroadcast(intent);
            }
        } else {
            // Delete unfinished video
            outputFile.delete();
        }
        outputFile = concatResultFile;

        return null;
    }

    /**
     * Deletes all files in the given folder.
     */
    private void deleteFiles(File from) {
        // Only direct children are removed; the folder itself stays.
        for (File f : from.listFiles()) {
            f.delete();
        }
    }

    /**
     * Writes one FFmpeg concat list entry per line in the form file 'path' with absolute paths. On
     * an IO error it returns null and sets result to UNKNOWN_ERROR.
     */
    private File writeVideosListFile(File extraMovie) {
        File videosList = new File(videosDir, VIDEOS_LIST_FILE_NAME);

        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(videosList));

            for (int i = 0; i < threadCount; i++) {
                bw.write("file '" + getVideoPartPath(i) + "'\n");
            }
            // append extra movie if exists
            if (extraMovie != null) {
                bw.write("file '" + extraMovie.getAbsolutePath() + "'\n");
            }

            bw.flush();
        } catch (IOException e) {
            Log.e("EditorTask", "making list file has failed", e);
            logger.putString("createVideosPartsListFile", stackTraceToString(e));
            result = Result.UNKNOWN_ERROR;
            return null;
        } finally {
            try {
                bw.close();
            } catch (Exception e) {
                // noop
            }
        }

        return videosList;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressBar != null) {
            // Scales the ratio to the current bar, which setProgressBar may have swapped since the
            // task started.
            lastProgressValue = (int) (((float) values[0] / values[1]) * progressBar.getMax());
            progressBar.setProgress(lastProgressValue);
        }
    }

    /**
     * Publishes the overall progress built from the progress of the single phases.
     */
    void publishTotalProgress() {
        // Example with the weights above: extra done 1, part average 0.5, concat done 0 gives
        // 0.689*0.5 + 0.222 = 0.566, published as 566 of 1000.
        float extraMovieDoneProgress = extraMovieProgress * extraMovieDone;
        float partsDoneProgress = effectProgress * averageProgress(progressMap) + extraMovieDoneProgress;
        publishProgress((int) ((concatDone * concatProgress + partsDoneProgress) * PROGRESS_BAR_MAX), (int) PROGRESS_BAR_MAX);
    }

    /**
     * Persists the exit-code-9 counter and returns whether commit succeeded.
     */
    final boolean incrementExitCodeOccurrences() {
        int occurences = getExitCodeOccurrences();

        return getPreferences().edit().putInt("ffmpegExitCode9Occurrences", occurences + 1).commit();
    }

    private SharedPreferences getPreferences() {
        return frameChooser.getSharedPreferences("processingPreferences", Context.MODE_PRIVATE);
    }

    private int getExitCodeOccurrences() {
        return getPreferences().getInt("ffmpegExitCode9Occurrences", 0);
    }

    /**
     * Matches the text FFmpeg writes to its log when the disk is full.
     */
    void markNoSpaceError(String log) {
        if (log != null && log.contains("No space left on device")) {
            noSpaceError = true;
        }
    }

    String stackTraceToString(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Runs on the UI thread and first clears the task reference held by frameChooser. On success,
     * internal is true when the result stayed at the internal video file.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        frameChooser.clearEditorTask();

        Log.d("EditorTask", "OnPostExecute");

        if (this.result == Result.SUCCESS) {
            boolean internal = MovieFiles.getVideoFile(frameChooser).equals(outputFile);
            frameChooser.launchVideoPlayer(outputFile.getAbsolutePath(), internal);
            frameChooser.finish();
        } else {
            // The first exit-code-9 failure with retry allowed, and any full-disk failure, go
            // unreported.
            boolean shouldRestartExporting = retryAllowed && getExitCodeOccurrences() == 1;
            if (!noSpaceError && !shouldRestartExporting) {
                // Don't log expected errors.
                logger.report(error);
            }

            // Memory message by default; only DEVICE_NOT_SUPPORTED chooses the device message.
            int msgId = R.string.processing_error_memory;
            if (this.result == Result.DEVICE_NOT_SUPPORTED) {
                msgId = R.string.processing_error_device;
            }

            AlertDialog dialog = new AlertDialog.Builder(frameChooser).create();
            dialog.setCancelable(false);
            dialog.setTitle(R.string.processing_error_title);
            dialog.setMessage(frameChooser.getString(msgId));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new FinishClickListener(this));
            // If the dialog cannot be shown, the activity is finished directly so the user is not
            // left stuck.
            try {
                dialog.show();
            } catch (Exception e) {
                frameChooser.finish();
            }
        }
    }

    void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Carries an exit code in its message, formatted as ExitCode= followed by the number.
     */
    static class OverlayingException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public OverlayingException(int exitCode) {
            super("ExitCode=" + exitCode);
        }
    }

    /**
     * Grabs a frame with MediaMetadataRetriever and writes it as JPEG at quality 90. If any step
     * throws or compress returns false, createDefaultThumb overwrites the file with a bundled
     * image.
     */
    private void createThumb(File videoFile, File thumbFile) {
        boolean result = false;

        FileOutputStream out = null;
        MediaMetadataRetriever retriever = null;
        try {
            out = new FileOutputStream(thumbFile);
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoFile.getAbsolutePath());
            Bitmap image = retriever.getFrameAtTime();
            if (!thumbFile.exists()) {
                thumbFile.createNewFile();
            }
            result = image.compress(Bitmap.CompressFormat.JPEG, 90, out);
            image.recycle();
        } catch (Throwable e) {
            Log.d("EditorTask", "cannot create thumb for video: " + e);
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    /* nothing to do - we can't erase... */
                }
            }
        }

        if (!result) {
            createDefaultThumb(thumbFile);
        }
    }

    /**
     * Create default thumb in thumbFile.
     */
    private void createDefaultThumb(File thumbFile) {
        // Copies the bundled raw resource byte for byte in 10 KB chunks; errors are only logged.
        final byte[] buffer = new byte[10240];
        InputStream in = null;
        OutputStream out = null;
        try {
            in = frameChooser.getResources().openRawResource(R.drawable.default_thumb);
            out = new FileOutputStream(thumbFile);

            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (Exception e) {
            Log.e("EditorTask", "Exception while creating default thumb", e);
        } finally {
            try {
                in.close();
            } catch (Exception e2) {/* NOOP */
            }
            try {
                out.close();
            } catch (Exception e2) {/* NOOP */
            }
        }
    }

    /**
     * Fills {@link #threads} with all threads needed for exporting video parts.
     */
    private void startThreads(final float effectStartTime, String effectFramesPath, final float cuttedVideoDuration, final Point targetResolution,
            final Transpose transposePre, final Transpose transposePost, final int lastPreparedFrameNumber) {
        // Parts have equal length; e.g. 7.76 s over 3 threads gives 2.587 s each, starting at 0,
        // 2.587 and 5.173.
        final float partDuration = cuttedVideoDuration / threadCount;
        // One object shared by every part's runnable of this export.
        Object retryLock = new Object();
        for (int i = 0; i < threadCount; i++) {
            float partBegin = i * partDuration;
            // 1-based effect frame at the part's start, at 21 fps; with an effect start of 2 s,
            // part 0 gets 1 and part 1 gets floor(0.587*21) + 1 = 13.
            int effectStartFrameNumber = Math.max(0, (int) Math.floor((partBegin - effectStartTime) * 21f)) + 1;

            File transparentFrame = null;
            // A part starting past the last prepared frame gets a transparent frame under that frame
            // number; if copying fails it stays null.
            if (effectStartFrameNumber > lastPreparedFrameNumber) {
                transparentFrame = MovieFiles.getThumbFile(frameChooser, effectSettings.getCode(), effectStartFrameNumber);

                final byte[] buffer = new byte[10240];
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = frameChooser.getResources().openRawResource(R.drawable.transparent_frame);
                    out = new FileOutputStream(transparentFrame);

                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                } catch (Exception e) {
                    Log.e("EffectPreparer", "Exception while copying transparent frame", e);
                    transparentFrame = null;
                } finally {
                    try {
                        in.close();
                    } catch (Exception e2) {/* NOOP */
                    }
                    try {
                        out.close();
                    } catch (Exception e2) {/* NOOP */
                    }
                }
            }

            // Seconds into the part before the effect appears: 2 for part 0 above and 0 for later
            // parts.
            float effectDelay = Math.max(0, effectStartTime - partBegin);
            String partOutputPath = getVideoPartPath(i);

            threads[i] = new Thread(new OverlayRunnable(this, partBegin, partDuration, effectFramesPath, effectStartFrameNumber, effectDelay,
                    targetResolution, transposePre, transposePost, partOutputPath, i, transparentFrame, retryLock));
            // The handler gets this task and the part index, so a crash in one part is reported
            // against it.
            threads[i].setUncaughtExceptionHandler(new EditorExceptionHandler(this, i));
            threads[i].start();
        }
    }

    /**
     * Returns path for video part file of given index.
     * <p>
     * NOTE: When used in combination with concat file, remember to use absolute paths only.
     */
    private String getVideoPartPath(int i) {
        // Locale.US keeps the index digits ASCII; the same index links a part to its thread and
        // list entry.
        return new File(videosDir, String.format(Locale.US, "video_%d.mp4", i)).getAbsolutePath();
    }

    /**
     * Reads the effect sound's length, writes a list repeating it enough times to cover the given
     * duration, and concatenates it into one looped file. It returns null on any failure so the
     * caller falls back to the raw sound.
     */
    private File prepareEffectAudio(String effectSoundPath, final float videoDuration) {
        File loopedAudioFile = MovieFiles.getLoopedAudioFile(frameChooser);
        File loopedPositionList = new File(loopedAudioFile.getParentFile(), "concatAudioList.txt");
        BufferedWriter bw = null;
        int repeatCount = 1;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(effectSoundPath);
            // Duration metadata is a string in milliseconds; parsing a missing value throws and
            // ends in the null return.
            int duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            mmr.release();
            float effectDuration = (float) duration / 1000;
            // number of effect sound repetitions needed to cover the video
            repeatCount = (int) Math.ceil(videoDuration / effectDuration);
        } catch (Exception e) {
            Log.e("EditorTask", "Exception while getting effectAudioDuration", e);
            return null;
        }
        boolean success;
        try {
            bw = new BufferedWriter(new FileWriter(loopedPositionList));

            for (int i = 0; i < repeatCount; i++) {
                bw.write("file '" + effectSoundPath + "'\n");
            }

            bw.flush();
            success = true;
        } catch (IOException e) {
            Log.e("EditorTask", "making effect audio list file has failed", e);
            success = false;
        } finally {
            try {
                bw.close();
            } catch (Exception e) {
                // NOOP
            }
        }
        if (!success) {
            return null;
        }

        long time = System.nanoTime();
        FFmpegResult concatAudioResult = FFmpegManager.concatAndEncode(frameChooser, loopedPositionList, loopedAudioFile.getAbsolutePath(), true, null);
        Log.i("EditorTask", "concatAudioResult=" + concatAudioResult);
        if (concatAudioResult != FFmpegResult.SUCCESS) {
            // The first attempt passes true; only when it fails is it repeated once with false.
            concatAudioResult = FFmpegManager.concatAndEncode(frameChooser, loopedPositionList, loopedAudioFile.getAbsolutePath(), false, null);
            Log.i("EditorTask", "concatAudioResult=" + concatAudioResult);
        }
        Log.i("EditorTask", "concatAudioTime=" + ((System.nanoTime() - time) / 1000000) + " ms");
        // The list is removed whether or not concatenation succeeded.
        loopedPositionList.delete();

        return concatAudioResult != FFmpegResult.SUCCESS ? null : loopedAudioFile;
    }

    /**
     * Divides by threadCount, not by the map size, so a part that has not reported yet counts as
     * 0; e.g. three parts with 1.0 and 0.5 reported average 0.5.
     */
    private float averageProgress(Map<Integer, Float> progressMap) {
        float sum = 0f;
        synchronized (progressMap) {
            for (float progress : progressMap.values()) {
                sum += progress;
            }
        }

        return sum / threadCount;
    }

    /**
     * The first recorded error wins; later ones are dropped so the report shows the earliest
     * cause.
     */
    void setError(Throwable error) {
        synchronized (lock) {
            if (this.error == null) {
                this.error = error;
            }
        }
    }

    private int calculateThreadCount(float videoDuration, boolean hasExtra) {
        // Estimates output bytes from 2500 kbit/s video plus 200 kbit/s sound, plus 2 MB when the
        // extra movie must be built, times 2.2; e.g. 10 s gives (3,200,000 + 256,000 + 2,097,152)
        // * 2.2, about 12.2 MB.
        long neededSpace = (long) (videoDuration * 2500 * 1024f / 8f); // bitrate = bits per second
        neededSpace += (long) (videoDuration * 200 * 1024f / 8f); // sound
        neededSpace += hasExtra ? 2 * 1024 * 1024 : 0; // +2MB
        neededSpace *= 2.2f;
        logger.putValue("neededSpace", neededSpace);

        File folder = MovieFiles.getFilesDir(frameChooser);
        StatFs stat = new StatFs(folder.getPath());

        @SuppressLint("NewApi")
        boolean availableBytesSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        // Older platforms lack getAvailableBytes, so block size times free blocks is used there.
        long availableSpace = availableBytesSupported ? stat.getAvailableBytes() : ((long) stat.getBlockSize()) * stat.getAvailableBlocks();
        logger.putValue("spaceAvailable", availableSpace);

        int cores = -1;
        try {
            // Counts the entries of the sysfs cpu folder accepted by CpuCoreFilter; any exception
            // leaves -1.
            cores = new File("/sys/devices/system/cpu/").listFiles(new CpuCoreFilter()).length;
        } catch (Exception e) {
            // noop, cores = -1
        }
        logger.putValue("cores", cores);

        // One thread when space is short or the clip is under a second; otherwise the core count,
        // 2 when it is unknown, with the cap of 3 applied by the caller.
        if (neededSpace > availableSpace || videoDuration < 1f) {
            return 1;
        } else if (cores > 0) {
            // at most 2 threads once exit code 9 has occurred
            return getExitCodeOccurrences() > 0 ? Math.min(cores, 2) : cores;
        } else {
            // number of cores is unknown
            return 2;
        }
    }

    /**
     * onPostExecute compares against SUCCESS and DEVICE_NOT_SUPPORTED; every other value shows the
     * memory message.
     */
    static enum Result {
        SUCCESS, NOT_ENOUGH_MEMORY, DEVICE_NOT_SUPPORTED, UNKNOWN_ERROR
    }

    /**
     * Recorded through setError when concatenation fails, so the report carries FFmpeg's exit
     * code.
     */
    private static class ConcatException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public ConcatException(int exitCode) {
            super("ExitCode=" + exitCode);
        }
    }
}
