package dalvitor.actionmovie.free;

/**
 * Receives the new x and y as floats each time they change.
 */
public interface PositionListener {
    void onPositionChanged(float x, float y);
}
