/*
 * Links a DownloadFileTask to a horizontal ProgressDialog and a TaskCallback. startTask sets this
 * manager as the task's listener and executes the task, and onProgress updates the dialog and
 * shows it when it is hidden. onResult dismisses and resets the dialog, passes the result on, then
 * forgets the task. detachTask and attachTask hand a task between managers by unhooking and
 * rehooking the listener. The dialog cannot be cancelled by touch or back, so its cancel button is
 * the only way out.
 */
package dalvitor.actionmovie.free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

public class ProgressTaskManager implements TaskCallback {

    /**
     * isRunning is true exactly while this is non-null: from startTask or a non-null attachTask
     * until onResult.
     */
    ProgressTask task;
    /**
     * Set by CancelClickListener; once true, onProgress ignores updates until the next startTask
     * clears it.
     */
    boolean cancelled;
    ProgressDialog progressDialog;
    private TaskCallback listener;
    private Activity activity;

    public ProgressTaskManager(Activity act, TaskCallback listener, int max) {
        super();

        this.listener = listener;
        this.activity = act;

        progressDialog = new ProgressDialog(act);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(max);

        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage("");
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "cancel", new CancelClickListener(this));

    }

    /**
     * Any ProgressTask passed here must be a DownloadFileTask, or the cast throws
     * ClassCastException.
     */
    public void startTask(ProgressTask task) {
        this.task = task;
        cancelled = false;
        ((DownloadFileTask) task).setListener(this);
        ((DownloadFileTask) task).execute((Void) null);
    }

    /**
     * Returns the task still referenced so that another manager can adopt it through attachTask;
     * this manager keeps its own reference.
     */
    public Object detachTask() {
        if (task != null)
            ((DownloadFileTask) task).setListener(null);
        return task;
    }

    @Override
    public void onResult(DownloadResult result) {
        try {

            progressDialog.dismiss();


        } catch (Exception e) {
            Log.e("TaskManager", "Exception while dismissing dialog", e);
        }
        // Reset after dismissal so the next run starts from an empty bar; only then is the
        // listener told and the task released.
        progressDialog.setProgress(0);
        listener.onResult(result);
        task = null;
    }

    public boolean isRunning() {
        return task != null;
    }

    @Override
    public void onProgress(String message, final Integer progress) {
        if (cancelled) return;

        if (message != null) {
            progressDialog.setMessage(message);
        }
        if (progress != null) {
            progressDialog.setProgress(progress);
        }
        // Only showing the dialog is posted to the UI thread; the message and progress setters
        // above run on whatever thread calls onProgress.
        if (!progressDialog.isShowing()) {
            try {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.setOwnerActivity(activity);
                        progressDialog.show();

                    }
                });
            } catch (Throwable t) {
                Log.e("TaskManager", "Cannot show ProgressDialog: " + t.getMessage());
            }
        }
    }

    public void dismiss() {
        progressDialog.dismiss();
    }


    public void attachTask(ProgressTask task) {
        this.task = task;
        if (task != null) {
            ((DownloadFileTask) task).setListener(this);
        }
    }

}
