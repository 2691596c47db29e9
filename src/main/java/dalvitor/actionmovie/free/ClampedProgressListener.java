package dalvitor.actionmovie.free;

/**
 * Reports a part's progress as time over maxValue, capped at 1: time 12 with a maximum of 10 gives
 * 1.
 */
final class ClampedProgressListener implements PositionListener {
  
  ClampedProgressListener(float maxValue, EditorTaskRef listener) {
    this.maxValue = maxValue;
    this.listener = listener;
  }
  
  final float maxValue;
  final EditorTaskRef listener;

  @Override
  public void onPositionChanged(float timePosition, float sourceDuration) {
    float f = timePosition / maxValue;
    float progress = Math.min(1, f);
    // A null listener makes the update a no-op; any other listener must be an EditorTaskHolder.
    if (listener != null) {
      EditorTaskHolder editorTaskHolder = (EditorTaskHolder) listener;
      EditorTask task = editorTaskHolder.task;
	    task.extraProgress = maxValue;
      task.extraMovieDone = progress;
    	
	    task.publishTotalProgress();
    }
  }

}
