/*
 * Lets the user pick where in a source video an effect clip starts, then runs the EditorTask that
 * renders it. onCreate reads the effect and path extras, restores or probes resolution, rotation
 * and duration, checks that a first frame decodes, and wires a seek bar and a VideoView preview
 * that move startTimeMs. The start button, or onCreate itself when the effect is at least as long
 * as the video, creates an EditorTask held in a static field, so it outlives recreation. While
 * that field is set, the loading layout shows and back is blocked.
 */
package dalvitor.actionmovie.free;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.Serializable;

public class FrameChooser extends BaseActivity {
	private static final String TAG = "FrameChooser";
	/**
	 * Only compared in onCreateDialog, which builds the portrait dialog for it.
	 */
	private static final int ID_PORTRAIT_DIALOG = 957124;

	private ProgressBar loadingProgress = null;
	private SeekBar seekBar;
	/**
	 * Latest start at which the whole clip still fits in the video; set in onCreate and used to
	 * clamp seek bar input.
	 */
	private int maxStartTimeMs;
	private ViewGroup startLayout;
	private ViewGroup startBackgroundLayout;
	private ViewGroup loadingLayout;
	private ImageView frameView;
	private VideoView previewVideo;
	private ImageView startButton = null;
	private VideoItem effect;
	private String sourceVideoPath;
	/**
	 * Static so a running task survives the activity being recreated; onCreate hands it the new
	 * progress bar, and hasEditorTask reads it.
	 */
	private static EditorTask editorTask;
	private MediaMetadataRetriever retriever;
	int startTimeMs;
	/**
	 * -1 until known; any value of 0 or less makes onCreate read it from the retriever metadata.
	 */
	private int durationMs;
	/**
	 * Null until restored from Save, probed by FFmpeg, or taken from the first decoded frame.
	 */
	private Point sourceVideoResolution;
	private int sourceVideoRotation;
	/**
	 * Restored from Save so that a recreated screen can skip decoding a frame again.
	 */
	private boolean videoValidated;

	/**
	 * finish() only schedules the close, so the rest of onCreate still runs after this call.
	 */
	final void showValidationErrorAndFinish() {
		Toast.makeText(FrameChooser.this, R.string.movie_validating_error, Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	protected void applyBackground() {
		MovieBoothApp movieBoothApplication = (MovieBoothApp) this.getApplication();
		movieBoothApplication.setRecycledBackground(startBackgroundLayout, R.drawable.chooser_background);
		movieBoothApplication.setRecycledBackground(loadingLayout, R.drawable.chooser_loading_background);
	}

	protected boolean hasEditorTask() {
		return editorTask != null;
	}

	public void clearEditorTask() {
		editorTask = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate started");

		// These views are bound before super.onCreate, so they are already set if the base class
		// calls applyBackground during that call.
		setContentView(R.layout.frame_chooser);
		startLayout = (ViewGroup) findViewById(R.id.chooser_startLayout);
		startBackgroundLayout = (ViewGroup) findViewById(R.id.chooser_start_backgroundLayout);
		this.loadingLayout = (ViewGroup) this.findViewById(R.id.chooser_loadingLayout);
		loadingProgress = (ProgressBar) findViewById(R.id.chooser_loadingProgress);

		super.onCreate(savedInstanceState);

		RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.chooser_start_rel);
		if (getMovieBoothApp().shouldCreateAdsHelper()) {
			this.showPlacementAd(
					getMovieBoothApp().getExamplesBannerPlacement(), adContainer, true);
		} else {
			this.showDefaultBannerAd(getMovieBoothApp().getExamplesBannerAdId(), adContainer);
		}

		// Requires the effectId and source_video_filepath extras. effectId is a key of
		// MovieFiles.getEffects.
		Bundle extras = getIntent().getExtras();
		// getInt yields 0 when the extra is absent.
		int effectId = extras.getInt("effectId");
		effect = MovieFiles.getEffects(this).get(effectId);
		startTimeMs = 0;
		durationMs = -1;
		sourceVideoPath = extras.getString("source_video_filepath");

		// A task left over from an earlier instance now reports to this instance's progress bar.
		if(editorTask != null) {
			editorTask.setProgressBar(loadingProgress);
		}

		Save save = null;
		if (savedInstanceState != null) {
			save = (Save) savedInstanceState.getSerializable("frameChooserSave");
		}

		// Restored values let the probe and the frame decode below be skipped.
		if (save != null) {
			startTimeMs = save.startTimeMs;
			durationMs = save.durationMs;
			sourceVideoResolution = null;
			// The boxed width and height are null when no resolution was known at save time.
			if (save.sourceVideoResolutionWidth != null && save.sourceVideoResolutionHeight != null) {
				sourceVideoResolution = new Point(save.sourceVideoResolutionWidth, save.sourceVideoResolutionHeight);
			}
			sourceVideoRotation = save.sourceVideoRotation;
			videoValidated = save.videoValidated;
		}

		// The FFmpeg probe is the only source of rotation here; the frame fallback below gives the
		// size alone.
		if (sourceVideoResolution == null) {
			FFmpegOutput ffmpegOutput = FFmpegManager.probeMedia(this, sourceVideoPath);
			if (ffmpegOutput.getResult() == FFmpegManager.FFmpegResult.SUCCESS) {
				VideoInfo videoInfo = (VideoInfo) ffmpegOutput.getData();
				if (videoInfo != null && videoInfo.resolution != null) {
					sourceVideoResolution = videoInfo.resolution;
					sourceVideoRotation = videoInfo.rotation;
					Log.i(TAG, "videoResolution=" + videoInfo.resolution + ", rotation="
							+ videoInfo.rotation);
				}
			}
		}

		retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(sourceVideoPath);

			// A null or non-numeric duration makes parseInt throw, and the generic catch turns
			// that into the validation error.
			if (durationMs <= 0) {
				String durationStr = retriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				durationMs = Integer.parseInt(durationStr);
			}

			if (!videoValidated || sourceVideoResolution == null) {
				// a readable first frame counts as a valid video
				Bitmap frame = retriever.getFrameAtTime();
				if (frame == null) {
					Log.e(TAG, "retrieved frame is null");
					showValidationErrorAndFinish();
				} else {
					if (sourceVideoResolution == null) {
						// The decoded frame's own size becomes the resolution when the probe found
						// none.
						sourceVideoResolution = new Point(frame.getWidth(), frame.getHeight());
					}
					// Only its size was needed, so the bitmap is freed at once.
					frame.recycle();
				}
				videoValidated = true;
			}
		} catch (OutOfMemoryError e) {
			// An out-of-memory error is only logged, so the screen stays open.
			Log.e(TAG, "OOM while validating video stream");
		} catch (Exception e) {
			Log.e(TAG, "Exception while validating video stream", e);
			showValidationErrorAndFinish();
		}

		// For example, a 400 ms video fails here and a 501 ms video passes.
		if (durationMs <= 500) {
			// video too short
			showValidationErrorAndFinish();
		}

		seekBar = (SeekBar) findViewById(R.id.chooser_seekBar);
		// Seek bar units are milliseconds, from 0 to the video duration.
		seekBar.setMax(durationMs);

		int clipDuration = getEffectDurationMs(effect);
		// Example: a 10000 ms video with a 75-frame effect (3000 ms) gives 7000; a clip longer
		// than the video gives 0.
		maxStartTimeMs = Math.max(0, durationMs - clipDuration);

		// Thumb sizing needs the laid-out height, so it waits for the first pre-draw and removes
		// itself so that it runs once.
		seekBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				seekBar.getViewTreeObserver().removeOnPreDrawListener(this);
				int seekBarHeight = seekBar.getHeight();
				// A height of 0, before layout, keeps the default thumb.
				if (seekBarHeight >= 1) {
					Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.chooser_seekbar_thumb);
					// Example: a 60 px bar and an 80x120 thumb give scale 0.5, a 40x60 thumb, top
					// and bottom padding of 7 and left padding of 20.
					float scale = seekBarHeight * 1.0f / thumb.getHeight();
					thumb = Bitmap.createScaledBitmap(thumb, (int)Math.floor(scale * thumb.getWidth()), seekBarHeight, true);
					BitmapDrawable thumbDrawable = new BitmapDrawable(getResources(), thumb);
					thumbDrawable.setBounds(0, 0, thumbDrawable.getIntrinsicWidth(), thumbDrawable.getIntrinsicHeight());
					seekBar.setThumb(thumbDrawable);
					int paddingTop = seekBarHeight / 8;
					int paddingLR = thumbDrawable.getIntrinsicWidth() / 2;
					seekBar.setPadding(paddingLR, paddingTop, 0, paddingTop);
				}
				return true;
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) { }
			public void onStartTrackingTouch(SeekBar seekBar) { }
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Example: with maxStartTimeMs 7000, dragging to 8500 sets the start to 7000,
					// and seekToFrame moves the bar back there.
					startTimeMs = Math.min(progress, maxStartTimeMs);
					seekToFrame(startTimeMs);
				}
			}
		});


		previewVideo = (VideoView) findViewById(R.id.chooser_previewVideo);
		previewVideo.setVisibility(View.VISIBLE);
		previewVideo.setOnPreparedListener(new FramePreparedListener(this));
		previewVideo.setOnErrorListener(new FrameErrorListener(this));
		previewVideo.setVideoPath(sourceVideoPath);

		startButton = (ImageView) findViewById(R.id.chooser_start);
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The same action is passed for both runnables, and the hasEditorTask check keeps
				// repeated taps from starting a second task.
				Runnable action = new Runnable() {
					@SuppressWarnings("deprecation")
					public void run() {
						if (!hasEditorTask()) {
							startEditorTask();
						}
					}
				};
				requestWriteExternalPermissionOrRun(action, action);
			}
		});

		// video no longer than the effect: there is no frame to choose, start right away
		boolean effectCoversVideo = getEffectDurationMs(effect) >= durationMs;
		// Auto-start rule; launchVideoPlayer tests the same condition. A video that failed the
		// checks above has finished this screen and is not rendered.
		if (effectCoversVideo && !isFinishing() && !hasEditorTask()) {
			startEditorTask();
		}
		// On recreation with a task still running, this brings the loading view back instead of
		// the chooser.
		showLoading(hasEditorTask());

	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Continue only dismisses the dialog; cancel closes the activity.
		if (id == ID_PORTRAIT_DIALOG) {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.portrait_movie_dialog_title)
					.setMessage(
							getString(R.string.portrait_movie_dialog_message0) + "\n\n"
									+ getString(R.string.portrait_movie_dialog_message1))
					.setPositiveButton(R.string.portrait_movie_dialog_continue, null)
					.setNegativeButton(R.string.portrait_movie_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									finish();
								}
							}).create();
		}
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void onDestroy() {
		try {
			// A failure here is only logged, so super.onDestroy still runs.
			retriever.release();
		} catch (Exception e) {
			Log.e(TAG, "Exception while releasing the retriever", e);
		}
		if (frameView != null) {
			frameView.setImageBitmap(null);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back is blocked while the editor task runs
		if (hasEditorTask() && keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	final void seekToFrame(int startTimeMs) {
		// Secondary progress marks where the clip would end, capped at the bar maximum; start 7000
		// with a 3000 ms clip on a 10000 ms bar gives 10000.
		seekBar.setProgress(startTimeMs);
		seekBar.setSecondaryProgress(Math.min(startTimeMs + getEffectDurationMs(effect),
				seekBar.getMax()));

		previewVideo.seekTo(startTimeMs);
	}

	@SuppressWarnings("deprecation")
	public void startEditorTask() {
		// The bar is reset and the loading view shown before the task starts, so no stale progress
		// appears.
		loadingProgress.setProgress(0);
		showLoading(true);

		// Overwrites the static task with one built from the current start, duration, resolution
		// and rotation.
		editorTask = new EditorTask(this, this.loadingProgress, new File(sourceVideoPath), startTimeMs, durationMs, effect,
				sourceVideoResolution, sourceVideoRotation);
		editorTask.setProgressBar(loadingProgress);
		editorTask.execute();
	}

	private void showLoading(boolean loading) {
		if (loading) {
			startLayout.setVisibility(View.GONE);
			previewVideo.setVisibility(View.INVISIBLE);
			this.loadingLayout.setVisibility(View.VISIBLE);
		} else {
			startLayout.setVisibility(View.VISIBLE);
			previewVideo.setVisibility(View.VISIBLE);
			this.loadingLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Save save = new Save();
		save.startTimeMs = startTimeMs;
		// A missing resolution is stored as null in both fields.
		save.sourceVideoResolutionWidth = sourceVideoResolution != null ? sourceVideoResolution.x : null;
		save.sourceVideoResolutionHeight = sourceVideoResolution != null ? sourceVideoResolution.y : null;
		save.sourceVideoRotation = sourceVideoRotation;
		save.videoValidated = videoValidated;
		save.durationMs = durationMs;
		outState.putSerializable("frameChooserSave", save);
	}

	/**
	 * Serializable snapshot of the probed values, stored under the key frameChooserSave, which
	 * onCreate reads back.
	 */
	private static class Save implements Serializable {
		private int startTimeMs;
		private Integer sourceVideoResolutionWidth;
		private Integer sourceVideoResolutionHeight;
		private int sourceVideoRotation;
		private boolean videoValidated;
		private int durationMs;
	}

	void launchVideoPlayer(String filepath, boolean internal) {
		Intent intent = new Intent(getApplicationContext(), VideoPlayer.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// When the video is no longer than the clip, the player is told frame choosing is off.
		// Otherwise this activity's extras (effect id, source path) are forwarded.
		if (getEffectDurationMs(effect) >= durationMs) {
			intent.putExtra("allowframechoosing", false);
		} else {
			intent.putExtra("allowframechoosing", true);
			intent.putExtras(getIntent());
		}

		intent.putExtra("videopath", filepath);
		intent.putExtra("internalVideo", internal);
		startActivity(intent);
	}

	/**
	 * Reads getFrameCount() at 25 frames per second. For example, 75 gives 3000 ms.
	 */
	private int getEffectDurationMs(VideoItem effect) {
		// Each frame counts as 40 ms.
		return (int) ((effect.getFrameCount() * 1000) / 25.0f);
	}

}
