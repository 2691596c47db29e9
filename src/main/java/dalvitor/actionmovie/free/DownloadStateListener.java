/*
 * Copies each split-install state update into the DownloadFileTask it was built with, as the
 * latest session id and as an entry in a map of states keyed by session id.
 */
package dalvitor.actionmovie.free;

import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;

class DownloadStateListener implements SplitInstallStateUpdatedListener {

    final DownloadFileTask task;

    DownloadStateListener(final DownloadFileTask task) {
        this.task = task;
    }

    @Override
    public void onStateUpdate(SplitInstallSessionState state) {
        // The id is overwritten on every update, so it tracks whichever session reported last.
        task.sessionId = state.sessionId();
        task.sessionStates.put(state.sessionId(), state);
    }
}
