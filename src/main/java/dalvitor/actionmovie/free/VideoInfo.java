/*
 * Holds a video's resolution, rotation, duration, start time and audio flag in final fields that
 * are set once by the constructor; duration and startTime are boxed and may be null.
 */
package dalvitor.actionmovie.free;

import android.graphics.Point;

public class VideoInfo
{
    public final Point resolution;
    public final int rotation;
    public final Float duration;
    public final Float startTime;
    public final boolean hasAudio;

    public VideoInfo(Point aResolution, int aRotation, Float aDuration, Float aStartTime, boolean aHasAudio)
    {
        resolution = aResolution;
        rotation = aRotation;
        duration = aDuration;
        startTime = aStartTime;
        hasAudio = aHasAudio;
    }

    @Override
    public String toString()
    {
        // Prints each field as name=value followed by " ; " inside braces; a null duration or
        // startTime prints as null.
        String result = "{";

        result += "resolution=" + resolution + " ; ";
        result += "rotation=" + rotation + " ; ";
        result += "duration=" + duration + " ; ";
        result += "startTime=" + startTime + " ; ";
        result += "hasAudio=" + hasAudio + " ; ";

        result += "}";

        return result;
    }
}
