/*
 * When the Dungeons example video finishes, shows the play overlay again so that a tap can restart
 * playback.
 */
package dalvitor.actionmovie.free;

import android.media.MediaPlayer;
import android.view.View;

class DungeonsCompletionListener implements MediaPlayer.OnCompletionListener {

    final Dungeons dungeons;

    DungeonsCompletionListener(Dungeons activity) {
        this.dungeons = activity;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        dungeons.playOverlay.setVisibility(View.VISIBLE);
    }
}
