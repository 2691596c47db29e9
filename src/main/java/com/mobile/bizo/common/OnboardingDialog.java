/*
 * Shows a full-screen dialog that cannot be cancelled and pages sideways through onboarding pages,
 * each with a cover image, a title, a subtitle and an optional looping video from a raw resource.
 * OnboardingDialog sets up the Next and Back buttons in onCreate, but builds the adapter, snap
 * helper and indicator only on the first show. When the snapped page changes, the scroll listener
 * calls OnboardingAdapter.onPositionChanged, which moves video playback to the new page and then
 * calls back so the dialog can update the Back button. Window focus and the dialog's start and
 * stop drive the adapter's pause flag and player release, and dismiss destroys the adapter so the
 * next show builds a new one.
 */
package com.mobile.bizo.common;

import C0.d_2;

import B0.k0_2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.K_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.video.VideoListener;
import com.mobile.bizo.widget.NavButtonStyler;
import com.mobile.bizo.widget.OnSnapPositionListener;
import com.mobile.bizo.widget.RecyclerViewSnapScrollListener;
import com.mobile.bizo.widget.TextFitTextView;

import resources.Ids;
import resources.Layouts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator2;

public class OnboardingDialog extends Dialog {
    /**
     * Receives onEndReached only when Next is pressed while the adapter is on the last page.
     */
    protected OnboardingCallback callback;
    protected OnboardingAdapter adapter;
    protected RecyclerView recyclerView;
    protected TextFitTextView nextTV;
    protected TextFitTextView backTV;
    protected static final String RECYCLER_LAYOUT_SAVE_KEY = "recyclerLayoutSave";
    protected static final String RECYCLER_POSITION_SAVE_KEY = "recyclerPositionSave";
    /**
     * Kept as given here; initRecycler hands the adapter an ArrayList copy of it.
     */
    protected Page[] pages;
    /**
     * Held from onCreate until the first show consumes it in initRecycler, then cleared.
     */
    protected Bundle savedInstanceState;
    /**
     * Last reported window focus; updateVideoCanPlay turns false into the adapter's pausedByApp
     * flag.
     */
    protected boolean hasFocus;

    /**
     * The pages array is stored by reference; the recycler and adapter are not built until show.
     */
    public OnboardingDialog(Context context, Page[] pages) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.pages = pages;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        if (adapter != null) {
            adapter.destroy();
            adapter = null;
        }
    }

    public OnboardingCallback getCallback() {
        return this.callback;
    }    public void setCallback(OnboardingCallback callback) {
        this.callback = callback;
    }

    /**
     * Overridable layout hook used by onCreate; the layout must contain every id looked up in
     * initNextBackButtons and initRecycler.
     */
    public int getLayoutId() {
        return Layouts.onboardingDialog;
    }

    /**
     * Next either finishes or moves forward one page, and Back moves back one page. With 3 pages,
     * Next on position 2 fires onEndReached and on position 0 scrolls to 1. With no pages, both
     * the start position and the last index are -1, so the first Next press fires onEndReached.
     * Before the first show the adapter is null, and scrollToPageDiff does nothing.
     */
    protected void initNextBackButtons(Bundle savedInstanceState) {
        nextTV = findViewById(Ids.onboardingNext);
        nextTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null && adapter.getPosition() == adapter.getItemCount() - 1) {
                    if (callback != null) {
                        callback.onEndReached(OnboardingDialog.this);
                    }
                } else {
                    scrollToPageDiff(1);
                }
            }
        });

        backTV = findViewById(Ids.onboardingBack);
        backTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToPageDiff(-1);
            }
        });

        // NavButtonStyler is given both buttons together.
        new NavButtonStyler().apply(nextTV, backTV);

        updateNextBackButtons();
    }

    /**
     * Builds the adapter over a mutable copy of the pages, connects its position callback to the
     * Back button update, and then restores the layout. Full layout-manager state is preferred;
     * otherwise it scrolls to the saved position, or to 0 when nothing was saved.
     */
    protected void initRecycler(Bundle savedInstanceState) {
        recyclerView = findViewById(Ids.onboardingRecycler);

        List<Page> pageList = Arrays.asList(pages);
        // Arrays.asList is backed by the array; the ArrayList copy separates the adapter's list
        // from it.
        List<Page> pagesArrayList = new ArrayList<>(pageList);
        adapter = new OnboardingAdapter(getContext(), pagesArrayList);
        adapter.setCallback(new OnboardingAdapter.Callback() {
            @Override
            public void onPositionChanged(int position) {
                updateNextBackButtons();
            }
        });
        // Sets the pause flag from the current focus before the adapter is attached, so no bind
        // can start playback against a stale flag.
        updateVideoCanPlay();
        recyclerView.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        Parcelable recyclerViewState = null;
        int pos = 0;
        // Both values come from onSaveInstanceState. A bundle without the layout entry still
        // supplies a position through getInt, which returns 0 for a missing key.
        if (savedInstanceState != null) {
            recyclerViewState = savedInstanceState.getParcelable(RECYCLER_LAYOUT_SAVE_KEY);
            pos = savedInstanceState.getInt(RECYCLER_POSITION_SAVE_KEY);
        }
        if (recyclerViewState != null) {
            layoutManager.onRestoreInstanceState(recyclerViewState);
        } else {
            layoutManager.scrollToPosition(pos);
        }

        SnapHelper snapHelper = new K_2();
        // A show after dismiss() finds the earlier snap helper still attached; it is let go first.
        recyclerView.setOnFlingListener(null);
        snapHelper.attachToRecyclerView(recyclerView);
        // Reports each snapped position to the adapter. The adapter field is read when the
        // callback fires, so once dismiss has cleared it, the listener does nothing.
        recyclerView.addOnScrollListener(new RecyclerViewSnapScrollListener(snapHelper, RecyclerViewSnapScrollListener.Behavior.NOTIFY_ON_SCROLL, new OnSnapPositionListener() {
            @Override
            public void onSnapPositionChange(int position) {
                if (adapter != null) {
                    adapter.onPositionChanged(position, recyclerView);
                }
            }
        }));

        CircleIndicator2 indicator = findViewById(Ids.onboardingIndicator);
        // Uses the same snap helper as the scroll listener, so the dots follow the same snapped
        // page.
        indicator.attachToRecyclerView(recyclerView, snapHelper);
    }

    /**
     * Public so a host activity can forward its own start; also called from this dialog's onStart.
     * Resuming rebuilds the current page's player when stop has released it.
     */
    public void onActivityStart() {
        if (adapter != null) {
            adapter.resume();
        }
    }

    /**
     * Releases only the current page's player; onActivityStart later builds a new one.
     */
    public void onActivityStop() {
        if (adapter != null) {
            adapter.stop();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        this.savedInstanceState = savedInstanceState;
        initNextBackButtons(savedInstanceState);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            bundle.putParcelable(RECYCLER_LAYOUT_SAVE_KEY, recyclerView.getLayoutManager().onSaveInstanceState());
        }
        if (adapter != null) {
            bundle.putInt(RECYCLER_POSITION_SAVE_KEY, adapter.getPosition());
        }

        return bundle;
    }

    @Override
    protected void onStart() {
        onActivityStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        onActivityStop();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.hasFocus = hasFocus;

        updateVideoCanPlay();
    }

    @Override
    public void show() {
        super.show();

        // The recycler is set up lazily on the first show, restoring any saved state once.
        if (adapter == null) {
            initRecycler(savedInstanceState);
            // Clearing the bundle makes a show after dismiss start from position 0 instead of
            // reapplying old state.
            savedInstanceState = null;
        }
    }

    /**
     * Back is hidden on the first page, and also while the position is still -1. INVISIBLE keeps
     * its space in the layout.
     */
    protected void updateNextBackButtons() {
        if (adapter != null && backTV != null) {
            backTV.setVisibility(adapter.getPosition() > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected void updateVideoCanPlay() {
        if (adapter != null) {
            adapter.setPausedByApp(!hasFocus);
        }
    }

    /**
     * Steps from the position the adapter last reported, not from the layout. For example,
     * position 1 with a difference of -1 gives 0, which is passed on with 0 and the last index as
     * bounds.
     */
    protected void scrollToPageDiff(int positionDiff) {
        if (adapter != null) {
            int newPosition = d_2.c(adapter.getPosition() + positionDiff, 0, adapter.getItemCount() - 1);
            recyclerView.r0(newPosition);
        }
    }

    /**
     * Fired only from the Next button on the last page; the implementer decides what ending means,
     * for example calling dismiss.
     */
    public interface OnboardingCallback {
        void onEndReached(OnboardingDialog onboardingDialog);
    }

    /**
     * Binds every page with a single view type and keeps a map from bound position to holder, so
     * position-based work such as resume, stop and pause can reach the live views. It is built
     * with position -1, so nothing plays until the first snap report.
     */
    public static class OnboardingAdapter extends RecyclerView.Adapter {
        protected Context context;
        protected List<Page> pages;
        /**
         * Filled in onBindViewHolder by bind position; destroyViewHolder removes entries by layout
         * position.
         */
        protected Map<Integer, PageHolder> holders;
        protected Callback callback;

        /**
         * A value of -1 means no page has been reported yet. Then holders.get finds nothing, and
         * resume, stop and setPausedByApp change no player.
         */
        protected int position = -1;
        /**
         * PlayerView holding the most recently built player; playVideo releases it before building
         * another.
         */
        protected PlayerView currentVideo;
        protected boolean pausedByUser;
        /**
         * Set from the lack of window focus; it decides whether bound and newly snapped pages
         * start playing.
         */
        protected boolean pausedByApp;

        public OnboardingAdapter(Context c, List<Page> pages) {
            context = c;

            this.pages = pages;

            holders = new HashMap<>();
        }

        /**
         * Iterates over a copy because destroyViewHolder removes entries from holders, and
         * removing during iteration of the map's own view would throw
         * ConcurrentModificationException.
         */
        public void destroy() {
            List<PageHolder> holdersClones = new ArrayList<>(holders.values());
            for (PageHolder holder : holdersClones) {
                destroyViewHolder(holder);
            }

            context = null;
            callback = null;
        }

        /**
         * Releases the holder's player, clears its image (resource 0 sets no drawable), and drops
         * its map entry by layout position.
         */
        protected void destroyViewHolder(PageHolder holder) {
            releasePlayer(holder);

            holder.imageView.setImageResource(0);

            final int adapterPosition = holder.getLayoutPosition();

            holders.remove(adapterPosition);
        }

        public Callback getCallback() {
            return callback;
        }

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }

        public int getPosition() {
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            Page page = pages.get(pos);

            PageHolder pageHolder = (PageHolder) holder;
            holders.put(pos,  pageHolder);

            int imageResId = page.imageResId;
            pageHolder.imageView.setImageResource(imageResId);
            pageHolder.imageView.setVisibility(View.VISIBLE);

            pageHolder.titleTV.setText(page.titleResId);
            pageHolder.titleTV.setOutlineEnabled(true);

            pageHolder.subtitleTV.setText(page.subtitleResId);
            pageHolder.subtitleTV.setOutlineEnabled(true);

            pageHolder.playerView.setShutterBackgroundColor(Color.TRANSPARENT);
            pageHolder.playerView.setVisibility(View.VISIBLE);

            if (position == pos) {
                playVideo(pageHolder, page, !pausedByApp);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int infl) {
            // attachToRoot is false because the RecyclerView adds item views itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(Layouts.onboardingPage, parent, false);
            return new PageHolder(view);
        }

        @Override
        public int getItemViewType(int position){
            return 0;
        }

        /**
         * Repeated reports of the same position are ignored, so playback is not restarted. For a
         * move from 0 to 1, holder 0's player is released, holder 1 plays if it is bound, position
         * becomes 1, and the dialog updates Back. The range check keeps pages.get away from -1 or
         * an index past the end.
         */
        public void onPositionChanged(int newPosition, RecyclerView recyclerView) {
            if (position != newPosition) {
                PageHolder oldHolder = holders.get(position);
                if (oldHolder != null) {
                    releasePlayer(oldHolder);
                }

                PageHolder pageHolder = holders.get(newPosition);
                if (pageHolder != null && newPosition >= 0 && newPosition < pages.size()) {
                    Page page = pages.get(newPosition);
                    playVideo(pageHolder, page, !pausedByApp);
                }

                position = newPosition;

                Callback cb = this.callback;
                if (cb != null) {
                    cb.onPositionChanged(position);
                }
            }
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            PageHolder pageHolder = (PageHolder) holder;
            showCover(pageHolder);

            super.onViewDetachedFromWindow(holder);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);

            destroyViewHolder((PageHolder) holder);
        }

        /**
         * Does nothing once destroy has cleared the context, or for a page without video. If the
         * page already has a player, it can only be resumed. Otherwise the previous video's player
         * is released and a new looping player is built for the page's raw resource, and the cover
         * is hidden once playback is ready.
         */
        protected void playVideo(PageHolder pageHolder, Page page, boolean play) {
            if (context != null && page.hasVideo()) {
                // A player is already attached to this page: only resume it if requested.
                if (pageHolder.playerView.getPlayer() != null) {
                    if (play) {
                        pageHolder.playerView.getPlayer().setPlayWhenReady(true);
                        pausedByUser = false;
                        pausedByApp = false;
                    }
                    return;
                }

                if (currentVideo != null) {
                    releasePlayer(currentVideo);
                }

                DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
                loadControlBuilder.setAllocator(new DefaultAllocator(true, 16));
                // ExoPlayer buffer sizes in milliseconds: at least 500 and at most 1000 buffered,
                // and 300 needed to start playback or to resume after rebuffering.
                loadControlBuilder.setBufferDurationsMs(500, 1000, 300, 300);
                loadControlBuilder.setTargetBufferBytes(-1);
                // The duration limits above take priority over any byte-size limit.
                loadControlBuilder.setPrioritizeTimeOverSizeThresholds(true);
                DefaultLoadControl loadControl = loadControlBuilder.createDefaultLoadControl();

                SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(context);
                playerBuilder.setLoadControl(loadControl);
                final SimpleExoPlayer player = playerBuilder.build();

                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, "-");

                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(
                        dataSourceFactory).createMediaSource(RawResourceDataSource.buildRawResourceUri(
                        page.videoResId));

                // Removes itself after the first rendered frame and does no other work.
                player.addVideoListener(new VideoListener() {
                    @Override
                    public void onSurfaceSizeChanged(int width, int height) {
                    }

                    @Override
                    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    }

                    @Override
                    public void onRenderedFirstFrame() {
                        player.removeVideoListener(this);
                    }
                });

                player.addListener(new Player.EventListener() {
                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                        Log.e("test", "onboarding onPlayerError", error);
                    }

                    @Override
                    public void onLoadingChanged(boolean isLoading) {
                    }

                    @Override
                    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
                    }

                    @Override
                    public void onIsPlayingChanged(boolean isPlaying) {
                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                    }

                    @Override
                    @Deprecated
                    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                    }

                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        // Hide the cover image once the video is ready to play.
                        if (playbackState == 3) {
                            pageHolder.imageView.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) {
                    }

                    @Override
                    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                    }

                    @Override
                    public void onPositionDiscontinuity(int reason) {
                    }

                    @Override
                    public void onTimelineChanged(Timeline timeline, int reason) {
                        Player.EventListener.super.onTimelineChanged(timeline, reason);
                    }

                    @Override
                    public void onSeekProcessed() {
                    }
                });

                pageHolder.playerView.setResizeMode(0);
                pageHolder.playerView.setPlayer(player);

                // Recorded so the next player built by playVideo releases this one first.
                currentVideo = pageHolder.playerView;

                player.setRepeatMode(Player.REPEAT_MODE_ALL);
                player.setSeekParameters(k0_2.d);
                player.prepare(mediaSource);
                // With play false, the player is prepared but stays paused; the user flag is
                // cleared only when playback is requested.
                player.setPlayWhenReady(play);

                if (play) {
                    pausedByUser = false;
                }
            }
        }

        protected void releasePlayer(PageHolder pageHolder) {
            releasePlayer(pageHolder.playerView);
        }

        /**
         * After stop, the view has no player, so playVideo builds a new one. It plays only when
         * neither pause flag is set.
         */
        public void resume() {
            PageHolder pageHolder = holders.get(position);
            Page page = (position >= 0 && position < pages.size()) ? pages.get(position) : null;
            if (pageHolder != null && page != null) {
                playVideo(pageHolder, page, !pausedByUser && !pausedByApp);
            }
        }

        /**
         * Pausing keeps the player and only clears playWhenReady, so playback resumes from the
         * same point. Unpausing goes through playVideo, which resumes the existing player or
         * builds one. With position -1, only the flag is stored.
         */
        public void setPausedByApp(boolean pausedByApp) {
            this.pausedByApp = pausedByApp;

            PageHolder pageHolder = holders.get(position);
            if (pageHolder != null) {
                if (pausedByApp) {
                    Player player = pageHolder.playerView.getPlayer();
                    if (player != null) {
                        player.setPlayWhenReady(false);
                    }
                } else {
                    Page page = (position >= 0 && position < pages.size()) ? pages.get(position) : null;
                    if (page != null) {
                        playVideo(pageHolder, page, !pausedByUser);
                    }
                }
            }
        }

        /**
         * Overload that applies showCover to the current page's holder, if one is bound.
         */
        public void showCover() {
            PageHolder pageHolder = holders.get(position);
            showCover(pageHolder);
        }

        public void showCover(PageHolder pageHolder) {
            if (pageHolder != null) {
                pageHolder.imageView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Unlike pausing, this releases the player, so resume starts the video in a newly prepared
         * player.
         */
        public void stop() {
            PageHolder holder = holders.get(position);
            if (holder != null) {
                releasePlayer(holder);
            }
        }

        /**
         * Releases the player and removes it from the view. currentVideo is cleared only when it
         * is this view, so releasing another page does not lose track of the live video.
         */
        protected void releasePlayer(PlayerView playerView) {
            Player player = playerView.getPlayer();
            if (player != null) {
                player.release();
                playerView.setPlayer(null);
            }
            if (currentVideo == playerView) {
                currentVideo = null;
            }
        }

        public interface Callback {
            void onPositionChanged(int position);
        }

        /**
         * Looks up its four views once by id in the page layout.
         */
        public static class PageHolder extends RecyclerView.ViewHolder {
            protected final PlayerView playerView;
            protected final TextFitTextView titleTV;
            protected final TextFitTextView subtitleTV;
            protected final ImageView imageView;

            PageHolder(View v) {
                super(v);

                imageView = v.findViewById(Ids.onboardingImage);
                playerView = v.findViewById(Ids.onboardingPlayer);
                titleTV = v.findViewById(Ids.onboardingTitle);
                subtitleTV = v.findViewById(Ids.onboardingSubtitle);
            }
        }
    }

    /**
     * Holds resource ids for one page; hasVideo treats a videoResId of 0 as meaning the page has
     * no video.
     */
    public static class Page {
        final int imageResId;
        final int videoResId;
        final int titleResId;
        final int subtitleResId;

        public Page(int imageResId, int videoResId, int titleResId, int subtitleResId) {
            this.imageResId = imageResId;
            this.videoResId = videoResId;
            this.titleResId = titleResId;
            this.subtitleResId = subtitleResId;
        }

        public boolean hasVideo() {
            return videoResId != 0;
        }
    }
}
