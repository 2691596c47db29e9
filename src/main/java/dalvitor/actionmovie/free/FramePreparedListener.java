/*
 * Once the video is prepared, seeks the FrameChooser to its startTimeMs.
 */
package dalvitor.actionmovie.free;

import android.media.MediaPlayer;

class FramePreparedListener implements MediaPlayer.OnPreparedListener {

	final FrameChooser chooser;
	
	FramePreparedListener(FrameChooser chooser) {
		this.chooser = chooser;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		chooser.seekToFrame(chooser.startTimeMs);
	}

}
