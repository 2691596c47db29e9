/*
 * Receives a task's progress messages with an optional progress value and, at the end, its
 * DownloadResult.
 */
package dalvitor.actionmovie.free;

public interface TaskCallback {
    void onProgress(String message, Integer progress);

    void onResult(DownloadResult result);
}
