package dalvitor.actionmovie.free;

import android.util.Log;

import dalvitor.actionmovie.free.EditorTask.Result;

/**
 * Handles an uncaught exception on an overlaying thread: it logs under the thread index, marks the
 * task as UNKNOWN_ERROR and passes the exception to publishProgress.
 */
class EditorExceptionHandler implements Thread.UncaughtExceptionHandler {
  
  EditorExceptionHandler(EditorTask task, int index) { 
    this.task = task;
    this.index = index;
  }

  final EditorTask task;
  final int index;

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    Log.e("EditorTask", "Thread exception", ex);
    task.logger.log("overlayingThread" + index, "Exception: " + task.printStackTrace(ex));
  
    task.result = Result.UNKNOWN_ERROR;
    task.publishProgress(ex);
  }
}
