package dalvitor.actionmovie.free;

import android.content.DialogInterface;

/**
 * Cancel button of the progress dialog.
 */
class CancelClickListener implements android.content.DialogInterface.OnClickListener {

    final ProgressTaskManager holder;

    CancelClickListener(ProgressTaskManager manager) {
        this.holder = manager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Set before cancelling so later onProgress calls are ignored.
        holder.cancelled = true;
        if (holder.task != null) {
            ((DownloadFileTask) holder.task).cancel(true);
        }
        holder.progressDialog.setProgress(0);
    }
}
