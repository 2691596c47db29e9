/*
 * Marker interface with no members; EditorTaskHolder implements it to carry an EditorTask.
 */
package dalvitor.actionmovie.free;

public interface EditorTaskRef {
}
