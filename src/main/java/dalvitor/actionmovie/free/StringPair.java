package dalvitor.actionmovie.free;

/**
 * Carries no state; both constructor arguments are discarded.
 */
public class StringPair {
  public StringPair(String first, String second) {
  }
}
