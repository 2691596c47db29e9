/*
 * Turns each reported time into the task's concatDone fraction of totalDuration, then has the
 * EditorTask publish its combined progress.
 */
package dalvitor.actionmovie.free;

class EditorProgressListener implements PositionListener {

    final EditorTask task;
    final float totalDuration;

    EditorProgressListener(EditorTask task, float totalDuration) {
        this.task = task;
        this.totalDuration = totalDuration;
    }

    @Override
    public void onPositionChanged(float time, float previousTime) {
        // With time 5 and totalDuration 20, concatDone becomes 0.25.
        task.concatDone = time / totalDuration;

        task.publishTotalProgress();
    }
}
