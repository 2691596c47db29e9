/*
 * Success callback of a Play Core task that stores the returned session id on the given
 * DownloadFileTask.
 */
package dalvitor.actionmovie.free;

import com.google.android.play.core.tasks.OnSuccessListener;

class DownloadResultListener implements OnSuccessListener<Integer> {

    final DownloadFileTask task;

    DownloadResultListener(DownloadFileTask task) {

        this.task = task;
    }

    @Override
    public void onSuccess(Integer sessionId) {
        task.sessionId = sessionId;
    }
}
