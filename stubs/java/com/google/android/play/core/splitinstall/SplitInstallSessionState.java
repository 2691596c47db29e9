// Stand-in for Play Core's split install session state (not available here): a plain value class.
package com.google.android.play.core.splitinstall;

public class SplitInstallSessionState {
    private final int sessionId;
    private final int status;
    private final long bytesDownloaded;
    private final long totalBytesToDownload;

    public SplitInstallSessionState(int sessionId, int status, long bytesDownloaded, long totalBytesToDownload) {
        this.sessionId = sessionId;
        this.status = status;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
    }

    public int sessionId() { return sessionId; }

    public int status() { return status; }

    public long bytesDownloaded() { return bytesDownloaded; }

    public long totalBytesToDownload() { return totalBytesToDownload; }
}
