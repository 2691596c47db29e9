/*
 * Plays the video file named by the "videopath" extra in a VideoView and lets the user share or
 * delete it. Tapping the player toggles the controls, which hide themselves after 3000 ms. onPause
 * stores the playing flag and position only while screenOn holds, and onStart seeks back and
 * resumes playback. A retained SavedState carries these values and the ad flag across
 * configuration changes. When playback completes and an ad is allowed and ready, a non-cancelable
 * countdown dialog runs with the orientation locked. It then hands the ad managers to AdHelper;
 * those managers also receive this activity's pause, resume and destroy calls.
 */
package dalvitor.actionmovie.free;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.common.AppLibraryActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoPlayer extends BaseActivity {
    private ViewGroup playerLayout;
    private ViewGroup backgroundLayout;
    private VideoView videoView;
    /**
     * Position in milliseconds from VideoView.getCurrentPosition; it is set to 0 after completion,
     * so the next start replays from the beginning.
     */
    private int resumePosition;
    /**
     * Whether onStart should resume playback; a fresh launch sets it true, so the video starts on
     * its own.
     */
    private boolean wasPlaying;
    private ViewGroup controlLayout;
    private Handler handler = new Handler();
    /**
     * onCreate sets this true, the receiver clears it when the screen turns off and onStart sets it
     * again once it has passed on a restart. While it is false, onPause keeps the last stored
     * position and onStart does not restart playback.
     */
    private boolean screenOn;
    private ImageView resumeImage;
    protected AlertDialog loadingDialog;
    protected boolean destroyed;
    private boolean completed;
    /**
     * This order is the order hasReadyAd checks and the order handed to
     * AdHelper.showFirstAvailableAd.
     */
    protected List<AbstractAdManager> adManagers = new ArrayList<AbstractAdManager>();
    /**
     * Set by a successful showAd and retained across configuration changes, so canShowAd refuses a
     * second ad on this screen.
     */
    protected boolean adShown;
    /**
     * lockOrientation fills this with FrameChooser's declared orientation, and restoreOrientation
     * applies it after the countdown.
     */
    protected int originalOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private boolean internalVideo;
    private String videoPath;

    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            screenOn = false;
        }
    };

    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            controlLayout.setVisibility(View.GONE);
            playerLayout.invalidate();
        }
    };

    /** Schedules controls hiding. Should be called after every interaction with it */
    private void scheduleHideControls() {
        // Removing the pending run first makes every call restart the full 3000 ms delay, instead
        // of leaving an earlier, sooner hide in the queue.
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, 3000);
    }

    /**
     * Each ACTION_DOWN toggles the controls, and a hide is scheduled only when they are being
     * shown. Returning true consumes every touch, so the rest of the gesture also comes here.
     */
    private OnTouchListener controlsTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (controlLayout.getVisibility() == View.VISIBLE) {
                    controlLayout.setVisibility(View.GONE);
                } else {
                    controlLayout.setVisibility(View.VISIBLE);
                    scheduleHideControls();
                }
                playerLayout.invalidate();
            }
            return true;
        }
    };

    /**
     * Adds up to three managers, each only when its condition holds: AATKit when the app asks for
     * its ads helper, Unity when the app id is non-empty, and the adult manager for adult users on
     * Android 5 or newer. Each one overrides isAdsEnabled to report false in the full version.
     */
    protected List<AbstractAdManager> createAdManagers() {
        List<AbstractAdManager> adManagers = new ArrayList<AbstractAdManager>();

        // AddApptr ads
        if (getMovieBoothApp().shouldCreateAdsHelper()) {
            // true makes this manager forward the activity's pause and resume to AATKit.
            adManagers.add(new FullscreenAdManager(this, getMovieBoothApp().getVideoPlayerInterstitialPlacement(), true) {
                @Override
                protected boolean isAdsEnabled() {
                    return !FFmpegManager.isFullVersion(VideoPlayer.this);
                }
            });
        }

        // Unity ads
        if (!TextUtils.isEmpty(getMovieBoothApp().getAppId())) {
            adManagers.add(new UnityAdManager(this, "video") {
                @Override
                protected boolean isAdsEnabled() {
                    return !FFmpegManager.isFullVersion(VideoPlayer.this);
                }
            });
        }

        // Adult ads
        if (AppLibraryActivity.isUserAdult(VideoPlayer.this) && getMovieBoothApp().isAndroid5OrNewer()) {
            adManagers.add(new AdultAdManager(this, getMovieBoothApp().getVideoPlayerInterstitialAdId()) {
                @Override
                protected boolean isAdsEnabled() {
                    return !FFmpegManager.isFullVersion(VideoPlayer.this);
                }
            });
        }

        return adManagers;
    }

    protected int getChooserOrientation() {
        try {
            // Reads the screenOrientation declared for FrameChooser in the manifest, not this
            // activity's current orientation; if that component is not found, UNSPECIFIED is used.
            return getPackageManager().getActivityInfo(new ComponentName(this, FrameChooser.class), PackageManager.GET_META_DATA).screenOrientation;
        } catch (NameNotFoundException e) {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    /**
     * Passed out by onRetainCustomNonConfigurationInstance and read back in onCreate, so the
     * playback state and ad flag survive a configuration change such as rotation.
     */
    private static class SavedState {
        private boolean playing;
        private int position;
        private boolean adShown;
    }

    private OnClickListener playClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clearing completed makes the next onPause store the real position instead of 0.
            resumeImage.setVisibility(View.GONE);
            scheduleHideControls();
            completed = false;
            videoView.start();
        }
    };

    private OnClickListener stopClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            scheduleHideControls();
            if (videoView.isPlaying()) {
                videoView.pause();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // When the intent allows it, the frame chooser opens with a copy of this activity's
        // extras; super then finishes the player as usual.
        if (getIntent().getBooleanExtra("allowframechoosing", false)) {
            // start frame choosing activity
            Intent frameIntent = new Intent(getApplicationContext(), FrameChooser.class);
            frameIntent.putExtras(getIntent());
            startActivity(frameIntent);
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout and backgroundLayout are set before super.onCreate, so they already exist if
        // the base class's onCreate calls applyBackground, which uses backgroundLayout.
        setContentView(R.layout.player);
        backgroundLayout = findViewById(R.id.player_backgroundLayout);
        super.onCreate(savedInstanceState);
        destroyed = false;


        adManagers = createAdManagers();

        videoPath = getIntent().getExtras().getString("videopath");
        internalVideo = getIntent().getExtras().getBoolean("internalVideo", false);

        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // If the screen is off at creation, screenOn stays false, so onStart does not begin
        // playback and onPause does not save until a later onStart sets it.
        if (pm.isScreenOn()) {
            screenOn = true;
        }

        // This is non-null only when the instance replaces one that was destroyed for a
        // configuration change; otherwise playback starts at 0 with no ad shown yet.
        SavedState state = (SavedState) getLastCustomNonConfigurationInstance();
        if (state != null) {
            wasPlaying = state.playing;
            resumePosition = state.position;
            adShown = state.adShown;
        } else {
            wasPlaying = true;
            resumePosition = 0;
            adShown = false;
        }

        playerLayout = findViewById(R.id.relative_player);

        controlLayout = findViewById(R.id.player_controlLayout);
        resumeImage = findViewById(R.id.player_resumeImage);
        findViewById(R.id.play_imageView).setOnClickListener(playClickListener);
        findViewById(R.id.stop_imageView).setOnClickListener(stopClickListener);
        findViewById(R.id.share_imageView).setOnClickListener(shareClickListener);
        findViewById(R.id.delete_imageView).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 915 is the id that onCreateDialog maps to the delete confirmation.
                showDialog(915);
            }
        });

        // Touches on the controls only postpone hiding. Consuming them keeps them from reaching
        // the player layout's toggle listener.
        controlLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("controlLayout", "onTouch");
                scheduleHideControls();
                return true;
            }
        });

        videoView = findViewById(R.id.video);
        videoView.setVideoPath(videoPath);
        playerLayout.setOnTouchListener(controlsTouchListener);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d("onCompletion", "complete");
                // Cancels any pending hide, so the controls and the resume image stay up after the
                // end.
                handler.removeCallbacks(hideControlsRunnable);
                controlLayout.setVisibility(View.VISIBLE);
                resumeImage.setVisibility(View.VISIBLE);
                completed = true;
                // Until the next tap, a touch anywhere restarts playback and then restores the
                // normal toggle listener.
                playerLayout.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Log.d("playerLayout", "onTouch");
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            resumeImage.setVisibility(View.GONE);
                            scheduleHideControls();
                            completed = false;
                            videoView.start();
                            playerLayout.setOnTouchListener(controlsTouchListener);
                        }
                        return true;
                    }
                });

                // The countdown begins only if none is already showing, no ad has been shown yet,
                // the app isn't the full version, and some manager has an ad ready.
                if (!(loadingDialog != null && loadingDialog.isShowing())
                        && canShowAd() && hasReadyAd()) {
                    showLoadingCountdown();
                }
            }
        });

        // The notice appears only on a first creation, not when the activity is recreated with
        // saved state.
        if (internalVideo && savedInstanceState == null) {
            showDialog(914);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // The ids match the showDialog calls: 914 from onCreate for an internal video, and 915
        // from the delete button.
        if (id == 914) {
            return new AlertDialog.Builder(this).setTitle(R.string.internal_video_dialog_title).setMessage(R.string.internal_video_dialog_message).setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 915) {
            return new AlertDialog.Builder(this).setMessage(R.string.gallery_delete_confirmation_dialog_message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteVideo();
                }
            }).setNegativeButton(android.R.string.no, null).create();
        }else {
            return super.onCreateDialog(id, args);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        // Each manager is destroyed so it drops its registration. destroyed is set before super so
        // that pending countdown and ad-closed runnables leave the dialog alone.
        for (AbstractAdManager adManager : adManagers) {
            if (adManager != null)
                adManager.onDestroy();
        }
        dismissLoadingDialog();
        destroyed = true;
        super.onDestroy();
        android.util.Log.d("VideoPlayer", "onDestroy ended");
    }

    @Override
    protected void onPause() {
        // The managers are paused before the player state is saved; FullscreenAdManager stops its
        // auto reload here.
        for (AbstractAdManager adManager : adManagers) {
            if (adManager != null)
                adManager.onPause();
        }

        Log.d("onPause", "isPlaying?" + videoView.isPlaying());
        // While screenOn is false nothing is paused or saved, so wasPlaying and resumePosition
        // keep their earlier values.
        if (screenOn) {
            Log.d("onPause", "saving");
            if (videoView.isPlaying()) {
                videoView.pause();
                wasPlaying = true;
            } else {
                wasPlaying = false;
            }
            // After completion 0 is stored, so a return replays from the start instead of seeking
            // to the end.
            resumePosition = completed ? 0 : videoView.getCurrentPosition();
        }
        super.onPause();
        android.util.Log.d("VideoPlayer", "onPause ended");
    }

    @Override
    protected void onResume() {
        for (AbstractAdManager adManager : adManagers) {
            if (adManager != null)
                adManager.onResume();
        }
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Carries the values last stored by onPause into the replacement instance, which reads
        // them in onCreate.
        SavedState result = new SavedState();
        result.playing = wasPlaying;
        result.position = resumePosition;
        result.adShown = adShown;
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The seek happens even when playback is not restarted, so a later press on play continues
        // from the saved position.
        videoView.seekTo(resumePosition);
        // Both must hold: playback was running at the last save, and the screen was on. After a
        // restart that follows a screen-off, the video stays paused.
        if (wasPlaying && screenOn) {
            resumeImage.setVisibility(View.GONE);
            completed = false;
            videoView.start();
        }
        // Back on screen: later pauses store the playback state again.
        screenOn = true;
        playerLayout.invalidate();
        // Posts a hide 3000 ms after each start without removing an earlier one first, unlike
        // scheduleHideControls.
        handler.postDelayed(hideControlsRunnable, 3000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        android.util.Log.d("VideoPlayer", "onStop ended");
    }

    private OnClickListener shareClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            scheduleHideControls();
            // Scanning first registers the file with the media store so a content uri can be
            // shared, and the share chooser is started from the scan callback.
            MediaScannerConnection.scanFile(VideoPlayer.this, new String[] {videoPath}, new String[]{"video/*"}, new OnScanCompletedListener() {

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // uri could be null if path was not registered in media store
                    // so share file URI through a FileProvider
                    if (uri == null) {
                        uri = FileProvider.getUriForFile(VideoPlayer.this, getPackageName() + ".shareprovider", new File(path));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("video/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_dialog_title)));
                }
            });

        }
    };

    protected void dismissLoadingDialog() {
        // Any Throwable from dismiss is swallowed, so a call during teardown does not stop the
        // caller.
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Throwable e) {
        }
    }

    protected boolean canShowAd() {
        // False once an ad has been shown on this screen, or in the full version.
        return !adShown && !FFmpegManager.isFullVersion(this);
    }

    protected boolean hasReadyAd() {
        // Returns at the first ready manager; an empty list gives false.
        for (AbstractAdManager adManager : adManagers) {
            if (adManager.isAdReady())
                return true;
        }
        return false;
    }

    protected boolean lockOrientation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // lock the current orientation (only on API 18 or newer)
            originalOrientation = getChooserOrientation();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            return true;
        }
        return false;
    }

    protected void deleteVideo() {
        scheduleHideControls();
        // Playback stops before the delete so the player no longer reads the file.
        videoView.stopPlayback();

        File file = new File(videoPath);
        // If the delete fails, the activity stays open and only the hide timer restarts.
        if (file.delete()) {
            // Rescanning the deleted path lets the media store drop its entry.
            MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, new String[]{"video/*"}, null);

            // Drops the last four characters as the extension, so "clip.mp4" becomes "clip.jpg",
            // which is then looked up in the thumbs dir.
            String thumbName = file.getName().substring(0, file.getName().length() - 4) + ".jpg";
            File thumbFile = new File(MovieFiles.getThumbsDir(this), thumbName);
            thumbFile.delete();

            finish();
        }
        scheduleHideControls();
    }

    protected boolean showAd() {
        if (canShowAd()) {
            // The result becomes adShown, so a shown ad blocks later ones through canShowAd. When
            // the ad closes, the callback dismisses the loading dialog on the UI thread, unless
            // the activity is finishing or destroyed.
            adShown = AdHelper.showFirstAvailableAd(new AdCallback() {

                @Override
                public void onAdClosed(IAdManager adManager) {
                    super.onAdClosed(adManager);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (isFinishing() || destroyed)
                                return;
                            try {
                                dismissLoadingDialog();
                            } catch (NullPointerException e) {
                                // Can ignore
                            }
                        }
                    });
                }
            }, adManagers.toArray(new AbstractAdManager[0]));
            // When nothing was shown, no close event will follow, so the dialog is closed now.
            if (!adShown)
                dismissLoadingDialog();
            return adShown;
        } else {
            return false;
        }

    }

    protected void showLoadingCountdown() {
        lockOrientation();
        // counter starts at duration / 2 = 2.5 and drops 0.5 every 500 ms, shown rounded as 3, 2,
        // 2, 1, 1, 0, 0. The seventh tick sees -0.5, so the ad is tried about 3000 ms after the
        // dialog opens.
        int duration = 5;
        final Float[] counter = {duration / 2f};

        final TextView progressText = new TextView(this);

        progressText.setText(String.valueOf(Math.round(counter[0])));
        progressText.setTextColor(Color.WHITE);
        progressText.setGravity(Gravity.CENTER);
        // The text size is 10% of the shorter screen side in pixels, for example 108 px on a 1080
        // x 1920 display.
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) * 0.1f);

        // The title is the loading string with its periods removed. The dialog is not cancelable,
        // so it closes only through dismissLoadingDialog.
        loadingDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.loading).
                replace(".", "")).
                setView(progressText).
                setCancelable(false).show();

        final Handler h = new Handler();
        h.post(new Runnable() {

            @Override
            public void run() {
                // API 17 and newer use isDestroyed, older versions the destroyed field. Once the
                // activity is finishing or destroyed, the runnable stops reposting and no ad is
                // tried.
                if (!(isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? isDestroyed() : destroyed)))
                {
                    progressText.setText(String.valueOf(Math.round(counter[0])));
                    if (counter[0] < 0)
                    {
                        dismissLoadingDialog();
                        showAd();
                        restoreOrientation();
                    } else {
                        h.postDelayed(this, 500);
                    }
                    counter[0] -= 0.5f;
                }
            }
        });
    }

    protected void restoreOrientation() {
        // Applies the orientation saved by lockOrientation, or UNSPECIFIED if it never ran.
        setRequestedOrientation(originalOrientation);
    }

    @Override
    protected void applyBackground() {
        ((MovieBoothApp) getApplication()).setRecycledBackground(backgroundLayout, R.drawable.player_background);
    }

}
