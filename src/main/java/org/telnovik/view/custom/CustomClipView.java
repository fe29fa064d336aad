/*
 * Plays one video from a URL inside a vertical LinearLayout, with an indeterminate spinner drawn
 * over the video while it loads. Each constructor calls initPlayer, which builds the view tree and
 * the ExoPlayer instance and registers a state listener. playUrl stops any current playback, shows
 * the spinner and prepares a progressive media source. Once the player reports it is ready, the
 * listener hides the spinner and shows the video. The player, the player view and the loading
 * overlay are shared fields used by both the listener and playUrl, and releasePlayer frees the
 * player and clears its field when the view is done with.
 */
package org.telnovik.view.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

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

import app.ui.theme.DisplayUtils;

import org.telnovik.R;

public class CustomClipView extends LinearLayout {

    public SimpleExoPlayer player;
    public PlayerView playerView;
    public Context context;
    /**
     * Overlay holding the spinner. It is added to the frame after the player view, so it is drawn
     * above the video. It is hidden on ready, on error, on a null or empty URL, and 8 seconds
     * after each playUrl call.
     */
    public RelativeLayout loadingLayout;
    public CustomClipView(Context context) {
        super(context);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        initPlayer();
    }

    public CustomClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        initPlayer();
    }

    public CustomClipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        initPlayer();
    }

    /**
     * Builds a frame with two stacked children, the player view and then the loading overlay, and
     * adds that frame as this layout's child. Every constructor calls it once, and each call adds
     * another frame and builds another player.
     */
    public void initPlayer(){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        FrameLayout frameLayout = new FrameLayout(context);
        FrameLayout.LayoutParams framelayoutParams = new FrameLayout.LayoutParams(params);
        // Top padding from DisplayUtils.dpToPx(context, 15) puts space above the video inside the
        // full-size frame.
        int vmargin = DisplayUtils.dpToPx(context,15);
        frameLayout.setLayoutParams(framelayoutParams);
        frameLayout.setPadding(0,vmargin,0,0);


        playerView = new PlayerView(context);
        // The resize mode is chosen once, from the orientation at construction time: FIT in
        // portrait and ZOOM for any other orientation. It is not updated if the orientation
        // changes later.
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }else{
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        }
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        // One player with an adaptive track selector and a bandwidth meter is built here and
        // reused by every playUrl call.
        player = new SimpleExoPlayer.Builder(context).setTrackSelector(new DefaultTrackSelector(videoTrackSelectionFactory)).setBandwidthMeter(bandwidthMeter).build();
        // With the controller off there are no on-screen controls, so playback is driven only from
        // code.
        playerView.setUseController(false);
        playerView.setPlayer(player);
        frameLayout.addView(playerView);


        playerView.requestFocus();
        // The video stays INVISIBLE, still keeping its layout space, until the listener sees
        // STATE_READY.
        playerView.setVisibility(INVISIBLE);
        playerView.setAlpha(1.0f);


        loadingLayout = new RelativeLayout(context);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        // The spinner is a square DisplayUtils.dpToPx(context, 70) on each side, centered in the
        // overlay.
        int loadWh = DisplayUtils.dpToPx(context,70);
        RelativeLayout.LayoutParams loadingparams = new RelativeLayout.LayoutParams(loadWh, loadWh);
        loadingparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressBar,loadingparams);
        frameLayout.addView(loadingLayout);

        addView(frameLayout);

        // Only STATE_READY and errors change anything; every other callback and state is left
        // empty.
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
                        // READY also fires again after mid-playback buffering, and it just
                        // reapplies the same visibilities.
                        if(loadingLayout != null)
                            loadingLayout.setVisibility(INVISIBLE);
                        if(playerView != null)
                            playerView.setVisibility(View.VISIBLE);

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
                // Shows a short toast with the video_error string and hides the spinner; the
                // player view's visibility is left as it was.
                MessageToast.show(context,context.getResources().getString(R.string.video_error), Toast.LENGTH_SHORT,3);
                loadingLayout.setVisibility(INVISIBLE);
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
     * Call order is stop, show the spinner, schedule the delayed hide, then prepare. With a null
     * or empty URL, the previous video is still stopped and the spinner is hidden again, with
     * nothing prepared.
     */
    public void playUrl(String url){
        if(player != null){
            player.stop();
        }
        loadingLayout.setVisibility(VISIBLE);
        if(playerView == null){
            loadingLayout.setVisibility(INVISIBLE);
            return;
        }
        // Hide the loading indicator after a while even if playback never starts
        Handler handler = new Handler(Looper.getMainLooper());
        // Each call posts its own runnable, and none of them is cancelled by a later call.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(INVISIBLE);
            }
        }, 8000);
        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, ""));
        if (url != null && !url.equalsIgnoreCase("")) {
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(defaultDataSourceFactory).createMediaSource(Uri.parse(url));
            player.prepare(mediaSource);
            // With playWhenReady set, playback starts by itself at READY, which is also what
            // triggers the listener to reveal the video.
            player.setPlayWhenReady(true);
        }else{
            loadingLayout.setVisibility(INVISIBLE);
        }

    }

    /**
     * After this the player field is null. The view tree and the player view stay in place.
     */
    public void releasePlayer(){
        if(player != null){
            player.release();
            player = null;
        }

    }
}
