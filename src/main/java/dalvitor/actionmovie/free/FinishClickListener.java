/*
 * Dialog button handler that calls finish on the given EditorTask's frameChooser, whichever button
 * was pressed.
 */
package dalvitor.actionmovie.free;

import android.content.DialogInterface;

class FinishClickListener implements android.content.DialogInterface.OnClickListener {

    final EditorTask task;

    FinishClickListener(EditorTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.frameChooser.finish();
    }
}
