/*
 * Picks the effect by the effectId extra as a list index and plays its example from the raw
 * resource named after the effect. On record it either opens the recorder or downloads the
 * effect's module zip. The download runs through a ProgressTaskManager whose task is handed to the
 * next instance across configuration changes through the retained instance, and its outcome
 * arrives in onResult. The effect's first thumbnail on disk is taken as proof that the effect is
 * already present.
 */
package dalvitor.actionmovie.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;

/**
 * Effect screen: plays the effect's example and opens the recorder. An effect whose frames are not
 * on the device yet is downloaded first.
 */
public class Dungeons extends BaseMusicActivity implements TaskCallback {
	private static final int CONFIRMATION_REQUEST_CODE = 101;

	VideoView exampleVideo;
	View playOverlay;
	private ViewGroup mainLayout;
	private VideoItem effect;
	private ProgressTaskManager taskManager;

	/**
	 * The dimension in sp, the unit TextFitTextView.setMaxSize takes.
	 */
	static float getDimension(int resId, Context context) {
		// Dividing pixels by scaledDensity gives sp; 24px at scaledDensity 1.5 gives 16.
		return context.getResources().getDimension(resId) / context.getResources().getDisplayMetrics().scaledDensity;
	}

	@Override
	protected void applyBackground() {
		((MovieBoothApp) getApplication()).setRecycledBackground(mainLayout, R.drawable.dungeons_background);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// applyBackground uses mainLayout, so it is bound before super.onCreate.
		setContentView(R.layout.dungeons);
		mainLayout = (ViewGroup) findViewById(R.id.dungeons_mainLayout);

		super.onCreate(savedInstanceState);

		// The extra is an index into the effects list, defaulting to 0.
		effect = MovieFiles.getEffects(this).get(getIntent().getIntExtra("effectId", 0));
		((TextView) findViewById(R.id.dungeons_title)).setText(effect.getTitle());

		playOverlay = findViewById(R.id.dungeons_playOverlay);
		playOverlay.setVisibility(View.GONE);
		exampleVideo = (VideoView) findViewById(R.id.dungeons_exampleVideo);
		exampleVideo.setOnTouchListener(new DungeonsTouchListener(this));
		exampleVideo.setOnCompletionListener(new DungeonsCompletionListener(this));
		exampleVideo.setOnErrorListener(new DungeonsErrorListener(this));
		// getIdentifier returns 0 when no raw resource has that name.
		int exampleId = getResources().getIdentifier(effect.getResourceName(), "raw", getPackageName());
		exampleVideo.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + exampleId));
		exampleVideo.start();

		findViewById(R.id.dungeons_record).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The first thumbnail stands for the whole effect: if it exists, no download
				// happens.
				if (MovieFiles.getThumbFile(Dungeons.this, effect.getCode(), 1).exists()) {
					openRecorder();
				} else {
					startDownload();
				}
			}
		});

		// Download progress is 0 to 100, then 100 plus one for each extracted frame and the sound.
		taskManager = new ProgressTaskManager(this, this, 100 + effect.getFrameCount() + 1);
		// After a rotation the previous instance's task is reattached so it keeps reporting here;
		// on a first start the retained value is null.
		taskManager.attachTask((ProgressTask) getLastCustomNonConfigurationInstance());
	}

	private void startDownload() {
		// A cancelled download never delivers a result, so its task stays set: record starts it again.
		if (taskManager.isRunning() && !taskManager.cancelled) {
			return;
		}
		// The resource name is both the module name and the base of the zip name; the zip goes to
		// the effect's file from MovieFiles.
		String moduleName = effect.getResourceName();
		DownloadFileTask task = new DownloadFileTask(moduleName + ".zip",
				MovieFiles.getEffectZipFile(this, effect.getCode()).getAbsolutePath(), getApplicationContext(), false);
		// Set before startTask so they are in place when the task runs.
		task.moduleName = moduleName;
		task.installConfirmation = new DungeonsInstallConfirmation(this);
		taskManager.startTask(task);
	}

	/**
	 * The minimal length is the effect's length in whole seconds, at 25 frames per second.
	 */
	private void openRecorder() {
		Intent intent = new Intent(this, CaptureVideoActivity.class);
		intent.putExtra("effectId", effect.getCode());
		// The division is in float: for 60 frames, 60 / 25 = 2.4 rounds up to 3 seconds.
		intent.putExtra("minimalLength", (int) Math.ceil(effect.getFrameCount() / 25.0f));
		intent.putExtra("source_video_filepath", MovieFiles.getRecordedMovieFile(this).getAbsolutePath());
		startActivityWithMusic(intent, false);
	}

	@Override
	public void onProgress(String message, Integer progress) {
	}

	@Override
	public void onResult(DownloadResult result) {
		// A null result counts as a failure and shows the error toast.
		if (result != null && result.isSuccess()) {
			openRecorder();
		} else {
			Toast.makeText(this, R.string.download_error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Detaching hands the running task to the next instance, which picks it up in onCreate
		// through getLastCustomNonConfigurationInstance.
		return taskManager.detachTask();
	}

	@Override
	protected void onDestroy() {
		// The manager is dismissed before super.onDestroy, while the activity is still valid.
		taskManager.dismiss();
		super.onDestroy();
	}

	/**
	 * Asks Play to let the user confirm a large module download.
	 */
	static class DungeonsInstallConfirmation implements DownloadFileTask.InstallConfirmation {
		private final Activity activity;

		DungeonsInstallConfirmation(Activity activity) {
			this.activity = activity;
		}

		boolean confirmInstall(SplitInstallManager manager, SplitInstallSessionState state) {
			try {
				// Returns whether Play started the dialog; the user's choice comes back to the
				// activity under CONFIRMATION_REQUEST_CODE.
				return manager.startConfirmationDialogForResult(state, activity, CONFIRMATION_REQUEST_CODE);
			} catch (IntentSender.SendIntentException e) {
				// A failed intent send is reported as false instead of being thrown to the caller.
				return false;
			}
		}
	}
}
