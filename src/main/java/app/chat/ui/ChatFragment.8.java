package app.chat.ui;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import ui.toast.message.MessageToast;
import executor.AppExecutors;
import app.adapter.ChannelListAdapter;
import app.adapter.ChannelPagerAdapter;
import app.adapter.ChatMessageAdapter;
import app.adapter.EmoteAdapter;
import app.build.hls.PlaylistParser;
import app.chat.IrcBinder;
import app.chat.emoticon.AppSettings;
import app.chat.emoticon.ChatBuffer;
import app.net.api.HttpRequests;
import app.scroll.FragmentListener;
import app.ui.theme.NetworkUtils;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;
import org.telnovik.R;
import org.telnovik.exoplayer.MChatTrackSelector;
import org.telnovik.view.activity.MainActivity;
import org.telnovik.view.custom.CustomMultiAutoCompleteTextView;

/**
 * Hosts the chat channel pager and the stream player that sits above it. It binds to the chat
 * service as a ServiceConnection and receives memory callbacks through ComponentCallbacks2.
 */
public class ChatFragment extends Fragment implements ServiceConnection, ComponentCallbacks2 {

    /**
     * Static, so every player and data source shares one bandwidth estimate, and it outlives the
     * player that is rebuilt on each openStream call.
     */
    public static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    public TextView titleView;
    public FragmentListener callback;
    public LinearLayout bottomPanel;
    public String cachedStreamName;
    public ImageButton sendButton2;
    public String currentChannel;
    public Pattern cheerPattern;
    public MainActivity activity;
    public MChatTrackSelector trackSelector;
    public RelativeLayout overlayLayout;
    public ArrayAdapter<String> suggestionAdapter;
    public SimpleExoPlayer player;
    public PlayerView playerView;
    public LinearLayout controlsLayout;
    public Long channelId;
    public IrcBinder chatService;
    public String lastUrl;
    public ViewPager viewPager;
    public ChannelPagerAdapter pagerAdapter;
    public ImageSpan bitsLeader2Badge;
    public ChannelListAdapter channelListAdapter;
    public EmoteAdapter channelInfo;
    public LinearLayout bottomBar;
    public String streamUrl;
    public String channelId2;
    public String channelSlug;
    public ViewGroup playerContainer;
    public LinearLayout bottomBar2;
    public CustomMultiAutoCompleteTextView chatInput;
    public RelativeLayout playerLayout;
    /**
     * Matches URL-reserved characters.
     */
    public final Pattern specialCharPattern = Pattern.compile("[$&+,:;=?@#|]");
    public LinkedHashSet<String> blockedNames = new LinkedHashSet<>();
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public final String channelName3;
    public boolean connected;
    public boolean loginRequired;
    public boolean vodMode;
    public boolean chatVisible;
    public boolean systemUiHidden;
    public boolean useCachedStream;

    /**
     * Does nothing but show a toast when there is no network. A channel already known to the
     * service is only rejoined and brought to the front, and no second buffer is created for it.
     */
    public void openChannel(final String channel) {
        if (activity != null && NetworkUtils.isNetworkAvailable(activity)) {
            if (channel != null && getService() != null) {
                if (getService().getChannel(channel) == null) {

                    ChatBuffer feed = new ChatBuffer(channel, activity, this);

                    if (activity != null) {
                        // The message limit is set before the buffer is shared with the service
                        // and the pager.
                        feed.setMessageLimit(AppSettings.getInstance(activity).getChatLimit());
                    }

                    // The buffer must be in the pager adapter before indexOfChannel can find its
                    // page.
                    getService().addChannel(feed);
                    pagerAdapter.addChannel(feed);
                    viewPager.setCurrentItem(pagerAdapter.indexOfChannel(channel));
                    // don't forget to log on if we're already connected
                    joinChannel(channel, feed);
                    if (chatService != null) {
                        if (chatService.getService().getConnection() != null) {
                            chatService.getService().getConnection().joinChannel(channel);
                        }
                    }
                } else {
                    // Posted so the rejoin and page switch run on the UI thread after the pending
                    // pager work.
                    viewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            getService().getConnection().joinChannel(channel);
                            getPager(ChatFragment.this).setCurrentItem(getPagerAdapter(ChatFragment.this).indexOfChannel(channel));
                        }
                    });
                }
            }
        } else {
            // A failure to show the toast must not escape this method.
            try {
                if (activity != null && !activity.isFinishing())
                    MessageToast.show(activity, activity.getResources().getString(R.string.no_data),
                            Toast.LENGTH_LONG, 3);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Only acts while the bar is visible, so repeated calls do nothing. It slides the bar down by
     * its own height over 200 ms. The panel is hidden at once, and the suggestions are hidden only
     * when the slide ends.
     */
    public void hideBottomBar() {
        if(bottomBar2.getVisibility() == View.VISIBLE) {
            Animation animate = new TranslateAnimation(
                    0,
                    0,
                    0,
                    bottomBar2.getHeight());
            animate.setDuration(200);
            animate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    getSuggestionsLayout(ChatFragment.this).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            bottomBar2.startAnimation(animate);
            bottomPanel.setVisibility(View.GONE);
        }
    }

    public void setCurrentChannel(String currentChannel) {
        this.currentChannel = currentChannel;
    }

    /**
     * Names are stored lower-cased, and null is ignored. Nothing is stored before the service
     * exists.
     */
    public void blockUser(String name) {
        if (getService() != null) {
            if (name != null) {
                getService().getBlockedUsers().add(name.toLowerCase());
            }
        }
    }

    public static void showPage(ChatFragment param0, int param1) {
        param0.selectPage(param1);
    }

    public static void setFullscreen(ChatFragment param0, boolean param1) {
        param0.applyFullscreen(param1);
    }

    /**
     * Returns null until both the pager adapter and the pager exist.
     */
    public ChatMessageAdapter getFragmentByName(String channel) {
        if (this.pagerAdapter != null && viewPager != null) {
            int position = this.pagerAdapter.indexOfChannel(channel);
            return this.pagerAdapter.getPageAdapter(position);
        } else {
            return null;
        }
    }

    /**
     * A visible overlay is hidden. Otherwise the player is released.
     */
    public void toggleOverlay() {
        if(this.overlayLayout.getVisibility() == View.VISIBLE) {
            this.overlayLayout.setVisibility(View.GONE);
        } else {
            releasePlayer();
        }
    }

    public static void applyConfiguration(ChatFragment param0, Configuration param1) {
        param0.applyOrientation(param1);
    }

    private void startStream(final String url, final String position) {
        // With an external player none of the in-app player, animation or overlay setup below
        // runs.
        if(activity.usesExternalPlayer()) {
            activity.startExternalPlayer(true, url);
        } else {
            playerContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            playerContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // HTTP requests go through DefaultDataSourceFactory, which also serves non-HTTP URIs.
            // The HLS wrapper sits on top of it, and all of them report to the shared
            // bandwidthMeter.
            DefaultHlsDataSourceFactory dataSourceFactory = new DefaultHlsDataSourceFactory(
                    new DefaultDataSourceFactory(activity, bandwidthMeter,
                            new DefaultHttpDataSourceFactory("User-Agent", bandwidthMeter)));
            HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).setPlaylistParser(new PlaylistParser())
                    .createMediaSource(Uri.parse(url));
            player.prepare(mediaSource);
            // position is milliseconds as a decimal string, e.g. "90000" seeks to 1:30. Text that
            // isn't a number makes parseLong throw.
            if (position != null) {
                player.seekTo(Long.parseLong(position));
            }
            // Slides the bottom bar up by its own height over 250 ms, and hides the emote panel
            // when the slide ends.
            Animation animate = new TranslateAnimation(
                    0,                 // fromXDelta
                    0,                 // toXDelta
                    0,                 // fromYDelta
                    -bottomBar.getHeight()); // toYDelta
            animate.setDuration(250);
            animate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    getEmotePanel(ChatFragment.this).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            bottomBar.startAnimation(animate);
            // Overlay and player view appear 2000 ms later, well after the 250 ms slide of the
            // bottom bar has finished.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOverlayGroup(ChatFragment.this).setVisibility(View.VISIBLE);
                    getPlayerView(ChatFragment.this).setVisibility(View.VISIBLE);
                }
            }, 2000);
            // Reapplies the layout for the current orientation, then flushes messages held back
            // for the visible page.
            AppExecutors.mainThread().execute(new Runnable() {
                @Override
                public void run() {
                    if (getMainActivity(ChatFragment.this) != null) {
                        applyConfiguration(ChatFragment.this,
                                getMainActivity(ChatFragment.this).getResources().getConfiguration());
                    }
                    ChatMessageAdapter adapter = getPagerAdapter(ChatFragment.this).getPageAdapter(getPager(ChatFragment.this).getCurrentItem());
                    if (adapter != null) {
                        adapter.flushPendingMessages();
                    }
                }
            });
        }
    }

    /**
     * Sets the text, opens the keyboard, and puts the caret after the inserted text so typing
     * continues from there.
     */
    public void setSearchText(String text) {
        this.chatInput.setText(text);

        final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInputFromWindow(this.chatInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED,0);
        }

        chatInput.requestFocus();
        chatInput.setSelection(chatInput.getText().length());
    }

    public static MChatTrackSelector setTrackSelector(ChatFragment param0, MChatTrackSelector param1) {
        param0.trackSelector = param1;
        return param1;
    }

    public ImageSpan getIconSpan() {
        return this.bitsLeader2Badge;
    }

    public static boolean setUseCachedStream(ChatFragment param0, boolean param1) {
        param0.useCachedStream = param1;
        return param1;
    }

    /**
     * Fullscreen first makes sure playback runs. In both cases the system UI flags drop back to
     * LAYOUT_STABLE alone, and any visibility listener is removed.
     */
    private void applyFullscreen(boolean fullscreen) {
        if(fullscreen) {
            this.ensurePlaying();
        }
        if (activity != null) {
            View decorView = activity.getWindow().getDecorView();
            if (decorView != null) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                decorView.setOnSystemUiVisibilityChangeListener(null);
            }
        }
    }

    public static void updateBlockedNames(ChatFragment param0, HashSet param1) {
        param0.setBlockedNames(param1);
    }

    public static CustomMultiAutoCompleteTextView setSearchBox(ChatFragment param0, CustomMultiAutoCompleteTextView param1) {
        param0.chatInput = param1;
        return param1;
    }

    /**
     * query must be non-null. Three or more characters filter the visible page, e.g. "abc".
     * Shorter text, e.g. "ab", only shows a hint toast.
     */
    public void filterChannels(String query) {
        if (query.length() > 2) {
            ChatMessageAdapter adapter = pagerAdapter.getPageAdapter(viewPager.getCurrentItem());

            if (adapter != null) {
                adapter.getFilter().filter(query);
            }
        } else {
            if (getActivity()!=null) {
                AppExecutors.mainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.search_min_char)  , Toast.LENGTH_SHORT, 4);
                    }
                });
            }
        }
    }

    public static ArrayAdapter setSuggestionAdapter(ChatFragment param0, ArrayAdapter param1) {
        param0.suggestionAdapter = param1;
        return param1;
    }

    public static EmoteAdapter setChannelInfo(ChatFragment param0, EmoteAdapter param1) {
        param0.channelInfo = param1;
        return param1;
    }

    /**
     * False before the pager adapter exists.
     */
    public boolean hasChannel(final String channel) {
        return this.pagerAdapter != null && this.pagerAdapter.containsChannel(channel);
    }

    public static Pattern setFilterPattern(ChatFragment param0, Pattern param1) {
        param0.cheerPattern = param1;
        return param1;
    }

    public void openStream(boolean live, String channel, String url, final Long channelId,
                           final String channelSlug, final String channelId2, String position) {
        // Posted to the main thread, so the fullscreen switch runs after this method has finished
        // building the player.
        AppExecutors.mainThread().execute(new Runnable() {
            @Override
            public void run() {
                if (getMainActivity(ChatFragment.this) != null
                        && AppSettings.getInstance(getMainActivity(ChatFragment.this)).isAutoFullscreen()
                        && !getMainActivity(ChatFragment.this).usesExternalPlayer()) {
                    startFullscreen(ChatFragment.this);
                }
            }
        });
        try {
            if (activity != null && !activity.isFinishing()) {
                MessageToast.show(activity, activity.getResources().getString(R.string.please_wait),
                        Toast.LENGTH_SHORT, 4);
            }
        } catch (Exception ignored) {
        }
        if (activity == null) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        // Only non-null ids overwrite the stored ones, so a retry that passes nulls (the live
        // retry on error) keeps the values from the last call.
        if (channelId != null) {
            this.channelId = channelId;
        }
        if (channelSlug != null) {
            this.channelSlug = channelSlug;
        }
        if (channelId2 != null) {
            this.channelId2 = channelId2;
        }
        // For VOD a null url replays lastUrl, so the error handler can reopen the same video
        // through getStreamUrl() without knowing the address.
        if (!live) {
            vodMode = true;
            if (url == null) {
                streamUrl = lastUrl;
            } else {
                lastUrl = url;
                streamUrl = url;
            }
        } else {
            vodMode = false;
        }
        // Any earlier player is stopped and released before a new one is built, so at most one
        // player instance is live at a time.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
            trackSelector = null;
        }
        if (!activity.usesExternalPlayer()) {
            DefaultRenderersFactory renderersFactory;
            if (live) {
                AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
                trackSelector = new MChatTrackSelector(trackSelectionFactory);
                renderersFactory = new DefaultRenderersFactory(activity,
                        DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
            } else {
                AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
                trackSelector = new MChatTrackSelector(trackSelectionFactory);
                renderersFactory = new DefaultRenderersFactory(activity,
                        DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
            }
            player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector,
                    new DefaultLoadControl.Builder().createDefaultLoadControl());
            player.setPlayWhenReady(true);
            playerView.setPlayer(player);
            // Portrait always fits the whole frame. In landscape the setting decides: "fit" fits,
            // "crop" zooms, and any other value stretches to fill. The setting must be non-null.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            } else {
                String resizeMode = AppSettings.getInstance(getActivity()).getResizeMode();
                if (resizeMode.equalsIgnoreCase("fit")) {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                } else if (resizeMode.equalsIgnoreCase("crop")) {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                } else {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                }
            }
            playerView.setShutterBackgroundColor(activity.getResources().getColor(R.color.exo_player_controller));
            playerView.requestFocus();
            if (playerLayout != null) {
                playerLayout.setVisibility(View.VISIBLE);
            }
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // Read the position before releasePlayer() so a VOD retry can resume where it
                    // failed. getSourceException() throws if the error is not a source error,
                    // which is why the catch block repeats the same retry.
                    int playbackPosition = getPlaybackPosition();
                    releasePlayer();
                    try {
                        // A 403 from the source is not retried: the user is told and the player is
                        // released. Otherwise a paused stream is reopened as VOD at the saved
                        // position, and anything else is reopened live from the current channel.
                        if (error.getSourceException().toString().contains("403")) {
                            MessageToast.show(getMainActivity(ChatFragment.this),
                                    getString(R.string.video_restricted), Toast.LENGTH_SHORT, 3);
                            releasePlayer();
                        } else if (getPaused()) {
                            openStream(false, getCurrentChannel().getName().replace("#", ""), getStreamUrl(),
                                    channelId, channelSlug, channelId2, String.valueOf(playbackPosition));
                        } else if (getCurrentChannel() != null && getCurrentChannel().getName() != null) {
                            openStream(true, getCurrentChannel().getName().replace("#", ""), getStreamUrl(),
                                    null, null, null, null);
                        }
                    } catch (Exception e) {
                        if (getPaused()) {
                            openStream(false, getCurrentChannel().getName().replace("#", ""), getStreamUrl(),
                                    channelId, channelSlug, channelId2, String.valueOf(playbackPosition));
                        } else if (getCurrentChannel() != null && getCurrentChannel().getName() != null) {
                            openStream(true, getCurrentChannel().getName().replace("#", ""), getStreamUrl(),
                                    null, null, null, null);
                        }
                    }
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (playbackState == Player.STATE_BUFFERING) {
                        getProgressBar(ChatFragment.this).setVisibility(View.VISIBLE);
                    } else {
                        getProgressBar(ChatFragment.this).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                    if (getPlayer(ChatFragment.this) != null) {
                        Long duration = getPlayer(ChatFragment.this).getDuration();
                        Long currentPosition = getPlayer(ChatFragment.this).getCurrentPosition();
                        // Remaining time in seconds from milliseconds, e.g. duration 125000 and
                        // position 5000 give "120.0".
                        double remainingSeconds = Long.valueOf(duration.longValue() - currentPosition.longValue()).longValue() / 1000.0;
                        setRemainingTime(ChatFragment.this, String.valueOf(remainingSeconds));
                    }
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                }

                @Override
                public void onSeekProcessed() {
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                }
            });
            // setNavigationBarColor and setStatusBarColor exist from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (activity != null) {
                    activity.getWindow().setNavigationBarColor(Color.BLACK);
                    activity.getWindow().setStatusBarColor(Color.BLACK);
                }
            }
        }
        // With useCachedStream set, cachedStreamName is played instead of the channel argument.
        if (live) {
            if (useCachedStream) {
                playStream(cachedStreamName);
            } else {
                playStream(channel);
            }
            if (!activity.usesExternalPlayer()) {
                ((ImageButton) playerView.findViewById(R.id.exo_play))
                        .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getPlayer(ChatFragment.this) != null) {
                            getPlayer(ChatFragment.this).setPlayWhenReady(true);
                            // jump back to the live edge
                            getPlayer(ChatFragment.this).seekTo(C.TIME_UNSET);
                        }
                    }
                });
                controlsLayout.setVisibility(View.GONE);
                if (activity != null) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
        if (!live) {
            startStream(streamUrl, position);
            // The VOD play button only resumes at the current position, while the live one also
            // seeks to the live edge. Seek controls are shown for VOD only, and the screen is kept
            // on in both modes.
            if (!activity.usesExternalPlayer()) {
                controlsLayout.setVisibility(View.VISIBLE);
                ((ImageButton) playerView.findViewById(R.id.exo_play))
                        .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getPlayer(ChatFragment.this) != null) {
                            getPlayer(ChatFragment.this).setPlayWhenReady(true);
                        }
                    }
                });
                if (activity != null) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    }

    /**
     * Negative positions and channels with an empty name are skipped. The result arrives in
     * ChannelInfoCallback.
     */
    private void loadChannelInfo(int position) {
        if (position >= 0 && pagerAdapter.getBuffer(position) != null) {
            String channel = pagerAdapter.getBuffer(position).getName();
            if (channel.length() != 0) {
                if (activity == null) {
                    return;
                }
                HttpRequests.getChannelInfo(channel, AppSettings.getInstance(getActivity()).getAccessToken(),
                        new ChannelInfoCallback(this, channel), activity);
            }
        }
    }

    private void setSystemUiHidden(boolean hidden) {
        systemUiHidden = hidden;
    }

    /**
     * The player is always released first. If the connection is not ready, the part is retried
     * once after 2 seconds, and only if the service exists by then.
     */
    public void closeChannel(final String channel) {
        releasePlayer();
        if (pagerAdapter != null && viewPager != null && channel != null) {
            if (chatService != null && chatService.getService() != null
                    && chatService.getService().getConnection() != null && getService() != null) {
                getService().getConnection().partChannel(channel);
                getService().removeChannel(channel);
                switchChannel(channel);
                // onChannelsEmpty(true) fires only when this close left no channels.
                if (getService().getAllChannels().size() < 1) {
                    if (callback != null) {
                        callback.onChannelsEmpty(true);
                    }
                }
            } else {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getService() != null) {
                            getService().getConnection().partChannel(channel);
                            getService().removeChannel(channel);
                            doSwitchChannel(ChatFragment.this, channel);
                            if (getService().getAllChannels().size() < 1 && getCallback(ChatFragment.this) != null) {
                                getCallback(ChatFragment.this).onChannelsEmpty(true);
                            }
                        }
                        if (getCallback(ChatFragment.this) != null) {
                            getCallback(ChatFragment.this).onChannelsChanged();
                        }
                    }
                }, 2000);
            }
        }
        // Runs at once on every path, so on the delayed path listeners hear onChannelsChanged
        // twice: now and after the retry.
        if (callback != null) {
            callback.onChannelsChanged();
        }
    }
}
