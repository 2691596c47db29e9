/*
 * Immutable outcome of a download, holding whether it finished, whether it succeeded and the error
 * name.
 */
package dalvitor.actionmovie.free;

/**
 * Outcome of a DownloadFileTask; error names the failure ("DOWNLOAD_FAILURE",
 * "UNZIPPING_FAILURE") and is null on success.
 */
public class DownloadResult {
    /**
     * Independent flags: a result can be finished yet unsuccessful.
     */
    private final boolean finished;
    private final boolean success;
    private final String error;

    public DownloadResult(boolean finished, boolean success, String error) {
        this.finished = finished;
        this.success = success;
        this.error = error;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}
