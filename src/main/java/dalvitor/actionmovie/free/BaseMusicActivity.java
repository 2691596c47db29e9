/*
 * Keeps menu music playing across the app's screens and stops it when the user leaves.
 * continueMusic decides whether onPause stops the music. onResume resets it to false, and it
 * becomes true only from keepMusicOnBack on a back press or from a launch with musicInActivity
 * true, so the next screen carries the music on. Music starts only when the screen is both resumed
 * and focused, and only if the stored sound setting allows it.
 */
package dalvitor.actionmovie.free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public abstract class BaseMusicActivity extends BaseActivity
{
  protected boolean keepMusicOnBack = true;

  protected boolean continueMusic = true; // if true, music is not stopped in onPause()
  
  protected boolean hasWindowFocus; // true if activity has window focus, otherwise false
  
  protected boolean resumed; // true if activity is resumed, otherwise false
  
	protected void setSoundEnabled(boolean enabled) {
		SharedPreferences prefs = getSharedPreferences("soundPreferences", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("soundEnabled", enabled).commit();
		if (enabled) {
			startMusic();
		} else {
			stopMusic();
		}
	}
	
	protected boolean isSoundEnabled() {
		SharedPreferences prefs = getSharedPreferences("soundPreferences", Context.MODE_PRIVATE);
		return prefs.getBoolean("soundEnabled", true);
	}
	
  protected void stopMusic() {
    FFmpegManager.pauseMusic();
  }

  @Override
  public void onBackPressed() {
    // keepMusicOnBack is true unless a subclass changes it, so going back to the previous screen
    // keeps the music playing.
    continueMusic = keepMusicOnBack;
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    if (savedInstanceState != null) {
    	 // Restored so that a recreated screen keeps the choice made before its state was saved.
    	 continueMusic = savedInstanceState.getBoolean("continueMusic", continueMusic);
    }
  }

  @Override
  protected void onPause() {
  	resumed = false;
    super.onPause();
    if (!continueMusic) {
      // stop music
      stopMusic();
    }
  }

  @Override
  protected void onResume() {
  	resumed = true;

  	if (hasWindowFocus) {
  		// An activity may be resumed without window focus;
  		// music is started here only if the window is already focused.
  		startMusic();
  	}
  	
    super.onResume();
    // Reset after resuming, so leaving by any path other than back or a music-aware launch stops
    // the music in onPause.
    continueMusic = false;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("continueMusic", continueMusic);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }
  
  @Override
  public void onWindowFocusChanged(boolean newFocus) {
  	hasWindowFocus = newFocus;

  	// Calls startMusic on every focus change while resumed; onResume covers the case where focus
  	// arrived first.
  	if (resumed) {
    	startMusic();
  	}
  	
    super.onWindowFocusChanged(newFocus);
  }
  
	/**
	 * Returns false without playing when the stored setting is off; the setting defaults to on.
	 */
	protected boolean startMusic() {
		if (isSoundEnabled()) {
			FFmpegManager.playMenuMusic(this);	
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Passing true keeps the music running through this screen's onPause, for a target screen that
	 * plays it too.
	 */
	protected void startActivityWithMusic(Intent intent, boolean musicInActivity) {
		continueMusic = musicInActivity;
		startActivity(intent);
	}

	protected void startActivityForResultWithMusic(Intent intent, int requestCode, boolean musicInActivity) {
		continueMusic = musicInActivity;
		startActivityForResult(intent, requestCode);
	}

}
