package dalvitor.actionmovie.free;

/**
 * Receives the new time and the previous one, in seconds, each time it changes.
 */
public interface PositionListener {
    void onPositionChanged(float time, float previousTime);
}
