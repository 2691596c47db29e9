/*
 * Stores the exception from a failed Play Core task in the failure field of the DownloadFileTask
 * it was built with, replacing any earlier one.
 */
package dalvitor.actionmovie.free;

import com.google.android.play.core.tasks.OnFailureListener;

class DownloadFailureListener implements OnFailureListener {

    final DownloadFileTask task;

    DownloadFailureListener(DownloadFileTask task) {
        this.task = task;
    }

    @Override
    public void onFailure(Exception e) {
        task.failure = e;
    }
}
