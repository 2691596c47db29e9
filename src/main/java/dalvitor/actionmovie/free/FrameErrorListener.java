/*
 * Logs a VideoView playback error and makes the FrameChooser show its validation error and finish.
 */
package dalvitor.actionmovie.free;

import android.media.MediaPlayer;
import android.util.Log;

class FrameErrorListener implements MediaPlayer.OnErrorListener {

	final FrameChooser chooser;
	
	FrameErrorListener(FrameChooser chooser) {
		this.chooser = chooser;
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("FrameChooser", "VideoView error: what=" + what + ", extra=" + extra);
	    chooser.showValidationErrorAndFinish();
	    // Returning true marks the error as handled, so MediaPlayer does not go on to call the
	    // completion listener.
	    return true;
	}

}
