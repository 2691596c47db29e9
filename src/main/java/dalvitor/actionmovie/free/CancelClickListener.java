/*
 * Handles the Cancel button of a ProgressTaskManager dialog. It sets the manager's cancelled flag
 * so onProgress ignores later updates, cancels the running DownloadFileTask if there is one, and
 * resets the bar to zero.
 */
package dalvitor.actionmovie.free;

import android.content.DialogInterface;

class CancelClickListener implements android.content.DialogInterface.OnClickListener {

    final ProgressTaskManager manager;

    CancelClickListener(ProgressTaskManager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        manager.cancelled = true;
        if (manager.task != null) {
            ((DownloadFileTask) manager.task).cancel(true);
        }
        manager.progressDialog.setProgress(0);
    }
}
