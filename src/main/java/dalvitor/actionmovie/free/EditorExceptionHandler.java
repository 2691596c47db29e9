package dalvitor.actionmovie.free;

import android.util.Log;

import dalvitor.actionmovie.free.EditorTask.Result;

/**
 * Handles an uncaught exception on an overlaying thread: it logs under the thread index, marks the
 * task as UNKNOWN_ERROR and records the exception as the task's error.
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
    task.logger.putString("overlayingThread" + index, "Exception: " + task.stackTraceToString(ex));
  
    task.result = Result.UNKNOWN_ERROR;
    task.setError(ex);
  }
}
