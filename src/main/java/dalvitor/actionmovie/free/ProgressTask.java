package dalvitor.actionmovie.free;

/**
 * A task that ProgressTaskManager runs; it declares no methods for implementers.
 */
public interface ProgressTask {
}
