/*
 * Logs an example-video playback error with its what and extra codes. Returning true marks the
 * error as handled, so MediaPlayer does not also call its completion listener.
 */
package dalvitor.actionmovie.free;

import android.media.MediaPlayer;
import android.util.Log;

class DungeonsErrorListener implements MediaPlayer.OnErrorListener {

    DungeonsErrorListener(Dungeons activity) {
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.e("Dungeons", "Error while playing example video, what=" + what + ", extra=" + extra);
        return true;
    }
}
