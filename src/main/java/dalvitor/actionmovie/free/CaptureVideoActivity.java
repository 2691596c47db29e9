/*
 * Records a clip with the camera for the chosen effect, then hands over to FrameChooser. The
 * camera is opened in onStart and released in onStop. The surface callback starts the preview once
 * the surface exists, or closes the screen if no camera opened. The record button alternates
 * between startRecording and stopRecording. startRecording unlocks the camera for a MediaRecorder,
 * mutes system and music sound and starts a one-second timer; stopRecording takes the camera back,
 * unmutes and moves on. Flash and quality can be changed only before recording starts. Leaving the
 * screen mid-recording also ends the clip and opens FrameChooser.
 */
package dalvitor.actionmovie.free;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class CaptureVideoActivity extends BaseActivity implements SurfaceHolder.Callback {
  private SurfaceHolder surfaceHolder;
  private SurfaceView cameraSurface;
  private Camera camera;
  private boolean recording = false;
  private MediaRecorder recorder;
  private ImageView startButton = null;
  private TextView timeText; // elapsed and minimal time

  /**
   * Seconds recorded so far, advanced by timerTick and compared with minimalLength to clear the
   * wait message.
   */
  private int elapsedSeconds = 0;
  private Handler handler = new Handler();

  private ImageView flashIcon;

  private ViewGroup flashLayout;

  private ImageView qualityIcon;

  private ViewGroup qualityLayout;

  private boolean flashOn = false;

  private ViewGroup backgroundLayout;

  /**
   * Chosen before recording: true uses the high profile with the size found in startRecording,
   * false uses the low profile.
   */
  private boolean highQuality = true;

  private LinearLayout timeLayout;

  private TextFitTextView waitText;

  /**
   * Required seconds from the launching intent. It only drives the timer text and the wait
   * countdown.
   */
  private int minimalLength;

  private String sourceVideoPath;

  private VideoItem effect;

  /**
   * Runs one second after recording starts, then every second until removed. It enables the record
   * button again, so a stop click is accepted only after the first tick. With minimalLength 10,
   * the third tick shows 00:03/00:10 and "Wait 7s", and from the tenth tick the wait text is
   * hidden. When not recording it resets the count to 0.
   */
  private Runnable timerTick = new Runnable() {
    public void run() {
      startButton.setClickable(true);
      elapsedSeconds = recording ? elapsedSeconds + 1 : 0;
      timeText.setText(
        String.format("%02d:%02d", elapsedSeconds / 60, elapsedSeconds % 60)
        + "/"
        + String.format("%02d:%02d", minimalLength / 60, minimalLength % 60)
      );

      if(elapsedSeconds >= minimalLength) {
        waitText.setText("");
        waitText.setVisibility(View.INVISIBLE);
      }
      else {
        waitText.setText("Wait " + (minimalLength-elapsedSeconds) + "s");
      }

      // tick again in a second
      handler.postDelayed(this, 1000);
    }
  };

  /**
   * Returns null instead of throwing when the camera is busy or absent, and callers check for
   * null.
   */
  private synchronized Camera openCamera() {
    Camera camera = null;
    try {
      camera = Camera.open();
    } catch (Exception e) {
      Log.e("CaptureVideoActivity", "Exception while opening camera", e);
    }
    return camera;
  }

  /**
   * Sets up MediaRecorder in the order it requires: camera, sources, format and encoders, output
   * file and preview, then prepare and start. Any failure throws to the click handler, which
   * releases the recorder and restores the preview and sound.
   */
  protected void startRecording() throws IOException
  {
    recorder = new MediaRecorder();

    int width = 0;
    int height = 0;
    {
      // When no separate video sizes are reported, the preview sizes are used instead.
      List<Camera.Size> list = camera.getParameters().getSupportedVideoSizes();
      if (list == null) {
        list = camera.getParameters().getSupportedPreviewSizes();
      }

      // Picks the widest supported size within 720x480, breaking ties by height. Given 1280x720,
      // 640x480, 720x480 and 352x288, it skips 1280x720, takes 640x480, then switches to 720x480
      // because it is wider.
      for(Camera.Size size : list) {
        if(size.width > 720 || size.height > 480) continue;
        if(size.width > width || (size.width == width && size.height > height)) {
          width = size.width;
          height = size.height;
        }
      }

      // If no size fits the limit, the first listed size is used.
      if(width == 0 || height == 0) {
        width = list.get(0).width;
        height = list.get(0).height;
      }
    }

    Log.d("CVA getHQRes", "width=" + width + ", height=" + height);

    // stop preview and unlock the camera for the recorder
    camera.stopPreview();
    // The camera must be unlocked before the recorder can use it; stopRecording locks it again.
    camera.unlock();
    recorder.setCamera(camera);

    // Step 2: Set sources
    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

    // Step 3: Set a CamcorderProfile
    if(!highQuality) {
      // Use lowest quality profile
      recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
    }
    else {
      // Use "high" quality profile
      CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
      // The high path sets each profile field by hand, so the size chosen above replaces the
      // profile's own size and the video bit rate is capped at 3,000,000 bit/s.
      recorder.setAudioEncodingBitRate(profile.audioBitRate);
      recorder.setAudioChannels(profile.audioChannels);
      recorder.setAudioSamplingRate(profile.audioSampleRate);
      recorder.setVideoEncodingBitRate(Math.min(3000000, profile.videoBitRate));
      // MediaRecorder requires the output format before the encoders and throws
      // IllegalStateException otherwise.
      recorder.setOutputFormat(profile.fileFormat);
      recorder.setAudioEncoder(profile.audioCodec);
      recorder.setVideoEncoder(profile.videoCodec);
      recorder.setVideoSize(width, height);
    }

    // Step 5: Set the output file and the preview display
    recorder.setOutputFile(MovieFiles.getRecordedMovieFile(this).getAbsolutePath());
    recorder.setPreviewDisplay(surfaceHolder.getSurface());

    // Step 6: Prepare configured MediaRecorder
    recorder.prepare();
    
    // mute sound
    AudioManager audioManager = (AudioManager) this.getApplicationContext().getSystemService(AUDIO_SERVICE);
    // The system and music streams stay muted until stopRecording or onStop unmutes them.
    audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
    
    timeLayout.setVisibility(View.VISIBLE);
    waitText.setVisibility(View.VISIBLE);
    recorder.start();
    // Any pending tick is removed first so that only one timer chain runs.
    handler.removeCallbacks(timerTick);
    handler.postDelayed(timerTick, 1000);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The content view and backgroundLayout must exist before super.onCreate, which calls
    // applyBackground.
    setContentView(R.layout.shoot);

    backgroundLayout = (ViewGroup)findViewById(R.id.capture_backgroundLayout);

    super.onCreate(savedInstanceState);

    Bundle bundle = getIntent().getExtras();

    // The extras are required. effectId is a key of the map returned by getEffects.
    int effectId = bundle.getInt("effectId");
    effect = MovieFiles.getEffects(this).get(effectId);

    minimalLength = bundle.getInt("minimalLength");

    // Passed on unchanged to FrameChooser.
    sourceVideoPath = bundle.getString("source_video_filepath");

    timeLayout = (LinearLayout)findViewById(R.id.capture_timeLayout);
    timeText = (TextView) findViewById(R.id.capture_timeText);

    startButton = (ImageView) findViewById(R.id.capture_start);
    startButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        Log.d("record_button_click", "click");
        // Disabled at once so repeated taps are ignored; timerTick or the failure path enables it
        // again.
        startButton.setClickable(false);
        if (recording) {
          recording = false;
          startButton.setImageResource(R.drawable.capture_rec_on2);
          stopRecording();
        } else {
          try {
            startRecording();
          } catch (Exception e) {
            Log.i("CaptureVideoActivity", "Problem Start"+e.getMessage());
            // startRecording may fail before or after the camera was unlocked, so the camera is
            // locked again either way, and lock errors are only logged.
            recorder.release();  
            // Nothing records: the camera goes back to this screen's preview, the sound is
            // unmuted and the button works again.
            try {
              camera.lock();
              camera.startPreview();
            } catch (Exception lockFailed) {
              Log.e("CaptureVideoActivity", "Exception while taking the camera back", lockFailed);
            }
            AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            startButton.setClickable(true);
            return;
          }

          // Shows 00:00 and the full wait until the first tick.
          timeText.setText(
            String.format("%02d:%02d", 0 / 60, 0 % 60)
            + "/"
            + String.format("%02d:%02d", minimalLength / 60, minimalLength % 60)
          );
          waitText.setText("Wait " + minimalLength + "s");
          recording = true;
          startButton.setImageResource(R.drawable.capture_record_ongoing);
          ((AnimationDrawable)startButton.getDrawable()).start();
          // Flash and quality are locked while recording, since the camera now belongs to the
          // recorder and the quality has already been applied.
          flashLayout.setClickable(false);
          qualityLayout.setClickable(false);
        }

      }
    });

    waitText = (TextFitTextView)findViewById(R.id.capture_wait_text_new);
    waitText.setMaxLines(1);
    waitText.setMaxSize(Dungeons.getDimension(R.dimen.shoot_wait_text_new, this));

    flashIcon = (ImageView)findViewById(R.id.capture_flash);
    flashLayout = (ViewGroup)findViewById(R.id.capture_flashLayout);
    flashLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          Camera.Parameters param = camera.getParameters();
          flashOn = !flashOn;
          if(!flashOn) {
            param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            flashIcon.setImageResource(R.drawable.capture_flash_off);
          }
          else {
            // Torch mode keeps the light on throughout preview and recording.
            param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            flashIcon.setImageResource(R.drawable.capture_flash_on);
          }
          camera.setParameters(param);
          camera.startPreview();
        } catch(Exception e) {
          Log.e("CaptureVideoActivity", "Exception while changing flash mode", e);
        }        
      }
    });

    qualityIcon = (ImageView)findViewById(R.id.capture_quality);
    qualityLayout = (ViewGroup)findViewById(R.id.capture_qualityLayout);
    qualityLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        highQuality = !highQuality;
        if (highQuality) {
          qualityIcon.setImageResource(R.drawable.capture_quality_high);
        } else {
          qualityIcon.setImageResource(R.drawable.capture_quality_low);
        }
      }
    });

    cameraSurface = (SurfaceView) findViewById(R.id.surface_camera);

    // Install a SurfaceHolder.Callback so we get notified when the
    // underlying surface is created and destroyed.
    surfaceHolder = cameraSurface.getHolder();
    // The push-buffer type is needed for camera preview on old Android versions and is ignored on
    // newer ones.
    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    surfaceHolder.addCallback(this);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // While recording, the back key does not reach the default handling; the clip is ended by the
    // button or by onStop.
    if (recording && keyCode == KeyEvent.KEYCODE_BACK) { 
      return false;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  };

  @Override
  protected void onStart()
  {
    super.onStart();
    // Opened on every start and released in onStop. surfaceCreated starts the preview, or finishes
    // the screen when this stays null.
    camera = openCamera();
    if(camera != null) {
      try {
        camera.setPreviewDisplay(surfaceHolder);
      } catch(IOException ioe) {
        Log.e("CaptureVideoActivity", "IOException caused by setPreviewDisplay()", ioe);
      }
    }
  }

  @Override
  public void onStop() {
    // Leaving mid-recording still ends the clip: the recorder is stopped and freed, sound is
    // unmuted and the clip goes on to FrameChooser.
    if (recording && recorder != null) {
      recorder.stop();
      recorder.release();     
      // unmute sound, as stopRecording does
      AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
      audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
      audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
      handler.removeCallbacks(timerTick);
      openFrameChooser();
    }

    // Released on every stop so other apps can use the camera; onStart opens it again.
    if (camera != null) {
      camera.release();
      camera = null;
    }

    super.onStop();
  }

  /**
   * Called only while a recorder is running. Stopping finalizes the file, then lock takes the
   * camera back from the recorder so that the preview can restart.
   */
  public void stopRecording() {
    recorder.stop();
    recorder.release();
    recorder = null;
    camera.lock();
    camera.startPreview();
    
    // unmute sound
    AudioManager audioManager = (AudioManager) this.getApplicationContext().getSystemService(AUDIO_SERVICE);
    audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    
    // Ends the tick chain before leaving the screen.
    handler.removeCallbacks(timerTick);
    openFrameChooser();
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  /**
   * Any running preview is stopped first, then the preview is bound to the new surface.
   */
  public void surfaceCreated(SurfaceHolder holder) {
    if(camera != null) {
      try {
        camera.stopPreview();
      }
      catch(Exception e){ /* ignore: tried to stop a non existent preview */ }
      try {
        camera.setPreviewDisplay(holder);
        camera.startPreview();
      } catch (Exception e) {
        Log.e("CaptureVideoActivity", "Error starting camera preview", e);
      }
    }
    else {
      // Without a camera this screen cannot record, so it closes with a message.
      Toast.makeText(getApplicationContext(), "Camera not available!", Toast.LENGTH_LONG).show();
      finish();
    }
  }

  /**
   * Stops only the preview; onStop releases the camera itself.
   */
  public void surfaceDestroyed(SurfaceHolder holder) {
    if(camera != null) {
      try {
        camera.stopPreview();
      } catch(Exception e) {
        Log.e("CaptureVideoActivity", "surfaceDestroyed exception: ", e);
      }
    }
  }

  public void openFrameChooser() {
    Intent myIntent = new Intent(getApplication(), FrameChooser.class);
    // CLEAR_TOP closes any screens above an existing FrameChooser, and finish removes this screen
    // so that back does not return to the camera.
    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // effectId carries the effect's code, and the source path is passed through unchanged.
    myIntent.putExtra("effectId", effect.getCode());
    myIntent.putExtra("source_video_filepath", sourceVideoPath);
    startActivity(myIntent);

    finish();
  }

  @Override
  protected void applyBackground() {
    ((MovieBoothApp)getApplication()).setRecycledBackground(backgroundLayout, R.drawable.capture_background);
  }
}
