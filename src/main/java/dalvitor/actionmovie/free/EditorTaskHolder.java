/*
 * EditorTaskRef implementation carrying an EditorTask, which ClampedProgressListener unwraps by
 * cast.
 */
package dalvitor.actionmovie.free;

class EditorTaskHolder implements EditorTaskRef {
  
  EditorTaskHolder(EditorTask task) {
    this.task = task;
  }

  final EditorTask task;
}
