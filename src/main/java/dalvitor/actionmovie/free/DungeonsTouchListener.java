/*
 * On each finger press, toggles the Dungeons example video. A playing video is paused and the play
 * overlay shown; otherwise the overlay is hidden and playback starts.
 */
package dalvitor.actionmovie.free;

import android.view.MotionEvent;
import android.view.View;

class DungeonsTouchListener implements View.OnTouchListener {

    final Dungeons dungeons;

    DungeonsTouchListener(Dungeons activity) {
        this.dungeons = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (dungeons.exampleVideo.isPlaying()) {
                    dungeons.exampleVideo.pause();
                    dungeons.playOverlay.setVisibility(View.VISIBLE);
                } else {
                    dungeons.playOverlay.setVisibility(View.GONE);
                    dungeons.exampleVideo.start();
                }
            }
            break;
        }
        // Every event is reported as consumed, so the view keeps getting the rest of the gesture
        // and its own touch handling does not run.
        return true;
    }
}
