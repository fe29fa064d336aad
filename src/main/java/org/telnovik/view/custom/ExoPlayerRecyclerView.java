/*
 * Scrolling list of clips that plays one clip at a time through a single player and a single
 * PlayerView, which is moved into the container of whichever item is playing. setClipsAdapter and
 * initPlayer must both run before playPosition. initPlayer builds the player along with a state
 * listener and a child-detach listener. playPosition finds the item's view holder through the
 * layout manager and the view's tag, keeps that item's container, thumbnail and loading panel in
 * fields, and prepares the clip's URL. When the player turns ready, showPlayer puts the PlayerView
 * into that container. resetPlayback, the error handler and the detach listener undo this and show
 * the thumbnail again.
 */
package org.telnovik.view.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import lib.ui.toast.MessageToast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import app.adapter.ClipsAdapter;

import org.telnovik.R;

public class ExoPlayerRecyclerView extends RecyclerView {

    public SimpleExoPlayer player;
    /**
     * True while playerView sits inside an item container. showPlayer sets it, and only
     * detachPlayerView clears it, when it actually removes the view.
     */
    public boolean playerAttached;
    public Context context;
    public PlayerView playerView;
    public ClipsAdapter clipsAdapter;
    public RelativeLayout loadingLayout;
    public ImageView thumbnail;
    public FrameLayout playerContainer;
    /**
     * Item view of the clip most recently started. The detach listener compares leaving children
     * against it, and releasePlayer clears it.
     */
    public View playingView;
    /**
     * -1 means no item is playing. playPosition compares a requested position against it to decide
     * whether to toggle playback off.
     */
    public int playingPosition = -1;
    public ExoPlayerRecyclerView(@NonNull Context context) {
        super(context);
    }

    public ExoPlayerRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClipsAdapter(ClipsAdapter clipsAdapter) {
        this.clipsAdapter = clipsAdapter;
    }

    /**
     * The field keeps the application context, which is used to build data sources. ct builds the
     * player, and because the error listener captures ct, it also supplies the toast and its
     * string. The resize mode is fixed here from the current orientation: FIT in portrait and ZOOM
     * otherwise.
     */
    public void initPlayer(Context ct) {
        this.context = ct.getApplicationContext();
        playerView = new PlayerView(context);
        if(ct.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }else{
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        }
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        player = new SimpleExoPlayer.Builder(ct).setTrackSelector(new DefaultTrackSelector(videoTrackSelectionFactory)).setBandwidthMeter(bandwidthMeter).build();
        playerView.setUseController(false);
        playerView.setPlayer(player);
        this.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {

            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                // Stop playback when the playing item scrolls out of view
                if (playingView != null && playingView.equals(view)) {
                    if(player != null)
                        player.stop();
                    // resetPlayback pulls the PlayerView out of the leaving item and sets
                    // playingPosition to -1. Tapping that item again later therefore starts it
                    // instead of toggling it off.
                    resetPlayback();
                }
            }
        });

        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        break;
                    case Player.STATE_ENDED:
                        break;
                    case Player.STATE_IDLE:
                        break;
                    case Player.STATE_READY:
                        // READY also fires after mid-clip buffering. The flag stops showPlayer
                        // from adding the view a second time, because addView on a view that
                        // already has a parent throws IllegalStateException.
                        if (!playerAttached) {
                            showPlayer();
                        }
                        break;
                    default:

                        break;
                }
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Shows a toast, hides the current item's loading panel and resets playback. The
                // thumbnail comes back, and the next request for the same position plays instead
                // of toggling off.
                MessageToast.show(ct,ct.getResources().getString(R.string.video_error), Toast.LENGTH_SHORT,3);
                loadingLayout.setVisibility(INVISIBLE);
                resetPlayback();
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }


        });
    }

    /**
     * Puts the PlayerView into the container recorded by playPosition. The loading panel and
     * thumbnail are hidden 120 ms later, so for that interval the thumbnail still covers the newly
     * added video.
     */
    private void showPlayer() {
        playerContainer.addView(playerView);
        playerAttached = true;
        playerView.requestFocus();
        playerView.setVisibility(View.VISIBLE);
        playerView.setAlpha(1.0f);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(INVISIBLE);
                thumbnail.setVisibility(View.INVISIBLE);
            }
        }, 120);

    }

    /**
     * Clears playingPosition; the rest does nothing unless the player view is attached. It runs
     * before a new item starts, so the previous item shows its thumbnail again.
     */
    private void resetPlayback() {
        playingPosition = -1;
        if (playerAttached) {
            detachPlayerView(playerView);
            playerView.setVisibility(INVISIBLE);
            thumbnail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Frees the player and clears playingView, so the detach listener no longer matches any item.
     * playingPosition and the PlayerView's current parent are left as they are.
     */
    public void releasePlayer() {
        if(player != null){
            player.release();
            player = null;

        }
        playingView = null;

    }


    /**
     * When fromScrollChange is true, the given position is ignored and the last item is used
     * instead: with 12 clips that is 11. With no clips it is -1, which matches playingPosition
     * when nothing plays, so the call ends in the toggle branch.
     */
    public void playPosition(boolean fromScrollChange, int position) {
        if(player != null){
            player.stop();
        }
        if(fromScrollChange){
            position = clipsAdapter.getItemCount() -1;
        }
        final int finalPosition = position;
        // Selecting the position that is already playing stops it
        if (finalPosition == playingPosition) {
            playingPosition = -1;
            if(loadingLayout != null) {
                loadingLayout.setVisibility(INVISIBLE);
            }
            return;
        }
        // resetPlayback sets playingPosition to -1, so the new position can only be stored after
        // it runs.
        resetPlayback();
        playingPosition = finalPosition;

        if(playerView == null) {
            if(loadingLayout != null) {
                loadingLayout.setVisibility(INVISIBLE);
            }
            return;
        }

        // Clears any leftover placement; detachPlayerView does nothing when the view has no
        // parent.
        playerView.setVisibility(INVISIBLE);
        detachPlayerView(playerView);
        // This is null when that position has no laid-out view. The method then returns with
        // playingPosition already set but no media prepared.
        View currentView = getLayoutManager().findViewByPosition(finalPosition);
        if(currentView == null)
            return;
        // The adapter must store the ClipViewHolder as the item view's tag; a missing tag ends the
        // call here.
        ClipsAdapter.ClipViewHolder holder = (ClipsAdapter.ClipViewHolder) currentView.getTag();
        if(holder == null)
            return;

        // These fields point showPlayer, resetPlayback and the error handler at this item's views.
        playingView = holder.itemView;
        playerContainer = holder.mediaContainer;
        playerView.setPlayer(player);
        thumbnail = holder.previewImage;
        loadingLayout = holder.loadingPanel;
        // Hide the loading indicator after a while even if playback never starts
        Handler handler = new Handler(Looper.getMainLooper());
        // The runnable holds this holder, so after 8 seconds it hides this item's panel even if
        // another item has started since.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.loadingPanel.setVisibility(INVISIBLE);
            }
        }, 8000);
        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, ""));
        // With no adapter, nothing is prepared and the panel stays visible until the delayed hide.
        if (clipsAdapter != null) {
            String url = clipsAdapter.getVideoUrl(finalPosition);
            if (url != null && !url.equalsIgnoreCase("")) {
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(defaultDataSourceFactory).createMediaSource(Uri.parse(url));
                player.prepare(mediaSource);
                player.setPlayWhenReady(true);
            } else {
                // For a null or empty URL, playingPosition goes back to -1 and the panel is
                // hidden.
                resetPlayback();
                if(loadingLayout != null) {
                    loadingLayout.setVisibility(INVISIBLE);
                }
            }

        }
    }

    /**
     * Removes the given view from whatever parent holds it, and clears playerAttached only when a
     * removal actually happens. The parameter has the same name as the field and hides it inside
     * this method.
     */
    private void detachPlayerView(PlayerView playerView) {
        ViewGroup viewGroup = (ViewGroup) playerView.getParent();
        if(viewGroup == null)
            return;
        int index = viewGroup.indexOfChild(playerView);
        if (index >= 0) {
            viewGroup.removeViewAt(index);
            playerAttached = false;
        }
    }


}
