package dalvitor.actionmovie.free;

/**
 * Reports a part's progress as time over maxValue, capped at 1: time 12 with a maximum of 10 gives
 * 1.
 */
final class ClampedProgressListener implements PositionListener {
  
  ClampedProgressListener(float maxValue, EditorTaskRef taskRef) {
    this.maxValue = maxValue;
    this.taskRef = taskRef;
  }
  
  final float maxValue;
  final EditorTaskRef taskRef;

  @Override
  public void onPositionChanged(float timePosition, float previousTime) {
    float progress = Math.min(1, timePosition / maxValue);
    // A null taskRef makes the update a no-op; any other taskRef must be an EditorTaskHolder.
    if (taskRef != null) {
      EditorTask task = ((EditorTaskHolder) taskRef).task;
	    task.extraMovieDuration = maxValue;
      task.extraMovieDone = progress;
    	
	    task.publishTotalProgress();
    }
  }

}
