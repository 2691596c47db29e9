/*
 * Renders one part of the source video with an effect overlay, calling
 * FFmpegManager.buildEffectVideo on the current thread for the span that starts at partStart and
 * lasts duration. Output lines are parsed into time positions. Each part adds up its own progress
 * in task.progressMap under partIndex, and publishTotalProgress combines the parts. On failure it
 * records the outcome on the shared EditorTask and throws OverlayingException, which ends the
 * thread. A shared retryLock lets only one failing part set the retry flag.
 */
package dalvitor.actionmovie.free;

import android.graphics.Point;
import android.util.Log;

import dalvitor.actionmovie.free.EditorTask.OverlayingException;
import dalvitor.actionmovie.free.EditorTask.Result;
import dalvitor.actionmovie.free.FFmpegManager.Transpose;

import java.io.File;

class OverlayRunnable implements Runnable {

    final EditorTask task;
    final float partStart;
    final float duration;
    final String effectFramesPath;
    final int effectStartFrameNumber;
    final float effectDelay;
    final Point resolution;
    final Transpose transposePre;
    final Transpose transposePost;
    final String outputPath;
    final int partIndex;
    final File transparentFrame;
    final Object retryLock;

    OverlayRunnable(EditorTask task,
                    float partStart,
                    float duration,
                    String effectFramesPath,
                    int effectStartFrameNumber,
                    float effectDelay,
                    Point resolution,
                    Transpose transposePre, Transpose transposePost,
                    String outputPath,
                    int partIndex,
                    File transparentFrame,
                    Object retryLock) {
        this.task = task;
        this.partStart = partStart;
        this.duration = duration;
        this.effectFramesPath = effectFramesPath;
        this.effectStartFrameNumber = effectStartFrameNumber;
        this.effectDelay = effectDelay;
        this.resolution = resolution;
        this.transposePre = transposePre;
        this.transposePost = transposePost;
        this.outputPath = outputPath;
        this.partIndex = partIndex;
        this.transparentFrame = transparentFrame;
        this.retryLock = retryLock;
    }

    @Override
    public void run() {
        // The elapsed time is logged in milliseconds by dividing the nanosecond difference by one
        // million.
        long startNanos = System.nanoTime();
        PositionListener positionListener = new PositionListener() {
            private float runningProgress = 0;
            @Override
            public void onPositionChanged(float timePosition, float previousTime) {

                // Adds up the deltas between positions. With duration 10, positions 2 and then 5
                // store 0.2 and then 0.5.
                runningProgress = runningProgress + timePosition - previousTime;
                // The map is keyed by part index, so each part writes only its own fraction.
                task.progressMap.put(partIndex, runningProgress / duration);
                task.publishTotalProgress();
            }
        };
        FrameTimeParser timeParser = new FrameTimeParser(positionListener);
        // The locked flag of the effect settings ends the part where the effect frames end.
        FFmpegOutput overlayingResult = FFmpegManager.buildEffectVideo(task.frameChooser, task.sourceFile.getAbsolutePath(), partStart, duration,
                effectFramesPath, effectStartFrameNumber,
                21, effectDelay, resolution, transposePre,
                transposePost,
                task.effectSettings.isLocked(),
                21,
                outputPath,
                timeParser);

        // The transparent frame is deleted whether the run succeeded or failed.
        if (transparentFrame != null) {
            transparentFrame.delete();
        }

        Log.e("time", "overlayingTime=" + ((System.nanoTime() - startNanos) / 1000000));
        Log.i("overlay", "overlayingResult=" + overlayingResult.getResult());
        // The full FFmpegOutput of every run, successful or not, is logged under overlayingPart
        // plus the index.
        task.logger.putValue("overlayingPart" + partIndex, overlayingResult);
        if (overlayingResult.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
            Log.e("overlay", "overlay error, log=" + overlayingResult.log);
            // The result starts as UNKNOWN_ERROR and the log goes to markNoSpaceError. Exit code 9
            // then replaces the result with NOT_ENOUGH_MEMORY.
            task.result = Result.UNKNOWN_ERROR;
            task.markNoSpaceError(overlayingResult.log);
            if (overlayingResult.exitCode == 9) {
                task.result = Result.NOT_ENOUGH_MEMORY;
                // Locking on the shared retryLock makes the check and the set one step across
                // parts. When several parts fail with exit code 9, only the one that finds
                // retryAllowed false sets it and adds one occurrence.
                synchronized (retryLock) {
                    if (!task.retryAllowed) {
                        task.retryAllowed = true;
                        task.incrementExitCodeOccurrences();
                    }
                }
            }


            // Thrown after all the bookkeeping, so the task state is complete before the
            // exception, carrying the exit code, ends the thread.
            throw new OverlayingException(overlayingResult.exitCode);
        }
    }
}
