package dalvitor.actionmovie.free;

class EditorProgressListener implements PositionListener {

    final EditorTask task;
    final float scale;

    EditorProgressListener(EditorTask task, float scale) {
        this.task = task;
        this.scale = scale;
    }

    @Override
    public void onPositionChanged(float time, float progress) {
        // With time 5 and scale 20, concatDone becomes 0.25.
        task.concatDone = time / scale;

        task.publishTotalProgress();
    }
}
