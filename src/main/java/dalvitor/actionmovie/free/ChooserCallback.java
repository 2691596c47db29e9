package dalvitor.actionmovie.free;

/**
 * Empty interface; it declares no methods for implementers.
 */
public interface ChooserCallback {
}
