/*
 * Declares no methods, so any type can implement it as a marker.
 */
package dalvitor.actionmovie.free;

public interface Marker
{
}
