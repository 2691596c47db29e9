package dalvitor.actionmovie.free;

import android.graphics.Point;
import android.util.Log;

import dalvitor.actionmovie.free.EditorTask.OverlayingException;
import dalvitor.actionmovie.free.EditorTask.Result;
import dalvitor.actionmovie.free.FFmpegManager.Transpose;

import java.io.File;

/**
 * Renders one part of the effect video with FFmpeg, reports that part's progress and turns a
 * failed run into an OverlayingException.
 */
class OverlayRunnable implements Runnable {

    final EditorTask task;
    final float startTime;
    final float duration;
    final String outputPath;
    final int index;
    final float scale;
    final Point size;
    final Transpose rotation;
    final Transpose flip;
    final String filter;
    final int partIndex;
    final File tempFile;
    final Object lock;

    OverlayRunnable(EditorTask task,
                    float startTime,
                    float duration,
                    String outputPath,
                    int index,
                    float scale,
                    Point size,
                    Transpose rotation, Transpose flip,
                    String filter,
                    int partIndex,
                    File tempFile,
                    Object lock) {
        this.task = task;
        this.startTime = startTime;
        this.duration = duration;
        this.outputPath = outputPath;
        this.index = index;
        this.scale = scale;
        this.size = size;
        this.rotation = rotation;
        this.flip = flip;
        this.filter = filter;
        this.partIndex = partIndex;
        this.tempFile = tempFile;
        this.lock = lock;
    }

    @Override
    public void run() {
        long s = System.nanoTime();
        FrameChooser chooser = task.frameChooser;
        String videoPath = task.sourceFile.getAbsolutePath();
        float start = startTime;
        float dur = duration;
        String outPutPath = outputPath;
        int idx = index;
        float d2 = scale;
        Point sz = size;
        Transpose rot = rotation;
        Transpose f = flip;
        // The locked flag of the effect settings is passed on as remarkableAppearance.
        boolean remarkableAppearance = task.effectSettings.isLocked();
        String fil = filter;
        PositionListener positionListener = new PositionListener() {
            private float runningProgress = 0;
            @Override
            public void onPositionChanged(float timePosition, float sourceDuration) {

                // FrameTimeParser passes the current time and the previous one, so the sum of
                // differences equals the latest time. Times 1.0 then 2.5 give 2.5; with a duration
                // of 10 the part shows 0.25.
                runningProgress = runningProgress + timePosition - sourceDuration;
                task.progressMap.put(partIndex, runningProgress / duration);
                task.publishTotalProgress();
            }
        };
        FrameTimeParser timeParser = new FrameTimeParser(positionListener);
        FFmpegOutput overlayingResult = FFmpegManager.buildEffectVideo(chooser, videoPath, start, dur, outPutPath, idx,
                21, d2, sz, rot,
                f,
                remarkableAppearance,
                21,
                fil,
                timeParser);

        // The temp file is deleted whether the run succeeded or failed.
        if (tempFile != null) {
            tempFile.delete();
        }

        Log.e("time", "overlayingTime=" + ((System.nanoTime() - s) / 1000000));
        Log.i("overlay", "overlayingResult=" + overlayingResult.getResult());
        task.logger.putValue("overlayingPart" + partIndex, overlayingResult);
        if (overlayingResult.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
            Log.e("overlay", "overlay error, log=" + overlayingResult.log);
            task.result = Result.UNKNOWN_ERROR;
            task.markNoSpaceError(overlayingResult.log);
            // Exit code 9 is reported as NOT_ENOUGH_MEMORY.
            if (overlayingResult.exitCode == 9) {
                task.result = Result.NOT_ENOUGH_MEMORY;
                // Under the shared lock only the first part that hits it sets retryAllowed and
                // increments the counter.
                synchronized (lock) {
                    if (!task.retryAllowed) {
                        task.retryAllowed = true;
                        task.incrementExitCodeOccurrences();
                    }
                }
            }


            // Thrown after the result and log are recorded.
            throw new OverlayingException(overlayingResult.exitCode);
        }
    }
}
