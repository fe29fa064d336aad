package app.chat.ui;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.adapter.ChannelPagerAdapter;
import app.adapter.ChatMessageAdapter;
import app.adapter.EmoteSuggestionAdapter;
import app.adapter.EmoticonGridAdapter;
import app.chat.emoticon.AppSettings;
import app.chat.emoticon.ChatBuffer;
import app.chat.IrcBinder;
import app.ui.theme.ThemeUtils;
import concurrent.AppExecutors;
import java.util.LinkedHashSet;
import org.telnovik.services.TwitchIRCService;
import org.telnovik.view.activity.MainActivity;
import org.telnovik.view.custom.CustomMultiAutoCompleteTextView;

public class ChatFragment extends Fragment
        implements ServiceConnection, ComponentCallbacks2 {

    public TextView favHeaderText;
    public ImageButton sendButton;
    public ImageView emoteIcon;
    public ImageView closeIcon;
    public MainActivity activity;
    public SimpleExoPlayer player;
    public ImageSpan adminBadge;
    public PlayerView playerView;
    public IrcBinder chatService;
    public ImageSpan imageSpan;
    public ViewPager viewPager;
    public ImageSpan affiliateSubBadge;
    public ChannelPagerAdapter pagerAdapter;
    public ImageSpan bitsLeader1Badge;
    public ImageSpan bitsLeader3Badge;
    public EmoticonGridAdapter adapterHolder;
    public EmoteSuggestionAdapter chatLoader;
    public ImageSpan bufferingIcon;
    public LinearLayout chatLayout;
    public ImageSpan broadcasterBadge;
    public ImageView channelAvatar;
    public TextView subtitleText;
    public TextView titleText;
    public TextView errorText;
    public Long seekPosition;
    public String channelName;
    public ImageSpan cheer200000Badge;
    public ImageSpan cheer300000Badge;
    public String videoId;
    public ImageSpan chatIcon;
    public String previewUrl;
    public ImageSpan cheer500000Badge;
    public View rootView;
    public ImageSpan cheer600000Badge;
    public ViewGroup playerContainer;
    public ProgressBar progressBar;
    public RelativeLayout rootLayout;
    public LinearLayout bottomBar2;
    public CustomMultiAutoCompleteTextView chatInput;
    public StyleSpan boldSpan;
    public TextView descriptionText;
    public TextView goToChannelText;
    public final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * Keeps channel names in insertion order and drops duplicates.
     */
    public LinkedHashSet<String> channelNames = new LinkedHashSet<>();
    /**
     * Runnables posted here run on the UI thread, as view updates require.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public final String tag;
    public boolean isMuted;
    public String displayName;
    public boolean restoreRequested;
    public String streamTitle;
    public String gameName;
    public String playlistUrl;
    public boolean connected;
    public boolean fullscreen;

    public ImageSpan getBufferingIcon() {
        return bufferingIcon;
    }

    public ImageSpan getLiveIcon() {
        return imageSpan;
    }

    public int getPlaybackPosition() {
        if (player != null && player.isCurrentWindowSeekable()) {
            // Position is in milliseconds, narrowed from long to int. It is 0 with no player or a
            // window that cannot be seeked.
            return (int) Long.parseLong(String.valueOf(player.getCurrentPosition()));
        } else {
            return 0;
        }
    }

    public void hideChatControls() {

        if (emoteIcon != null) emoteIcon.setVisibility(View.GONE);
        if (sendButton != null) sendButton.setVisibility(View.GONE);
        if (chatInput != null) chatInput.setVisibility(View.GONE);
    }

    public void hideOverlayButton() {
        if (closeIcon != null) closeIcon.setVisibility(View.GONE);
    }


    public void enterFullscreen() {
        // Does nothing unless the activity is in landscape; in portrait the title is not updated
        // either.
        if (getActivity() != null && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateActionBarTitle();
            if (activity == null) return;
            View decor = activity.getWindow().getDecorView();
            if (decor != null) {
                // SYSTEM_UI_FLAG_IMMERSIVE exists from KitKat on; older versions get the same
                // flags without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
                } else {
                    decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
                // Each change to the system bars schedules a re-check 3000 ms later. If the
                // overlay group is visible then, the bars are hidden again. Otherwise only
                // LAYOUT_STABLE is set, which lets the bars show.
                decor.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Re-apply the immersive flags a few seconds after the system bars change
                        getMainHandler(ChatFragment.this).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                View decorView = getMainActivity(ChatFragment.this).getWindow().getDecorView();
                                if (getOverlayGroup(ChatFragment.this).getVisibility() == View.VISIBLE) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_IMMERSIVE);
                                    } else {
                                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
                                    }

                                } else {
                                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                                }
                            }
                        }, 3000);
                    }
                });
            }
        }
    }

    public void resetFullscreen() {
        updateActionBarTitle();
    }
    public boolean isFullscreen() {
        return fullscreen;
    }

    public boolean isChatVisible() {
        // Chat counts as visible only while the bottom bar exists and is VISIBLE.
        return bottomBar2 != null && bottomBar2.getVisibility() == View.VISIBLE;
    }

    public boolean hasNoOtherChannels() {
        // True when there is no service, no channel list, or at most one channel.
        return getService() == null || getService().getAllChannels() == null || getService().getAllChannels().size() <= 1;
    }

    public void clearChannels() {
        // The pager pages and the service's channel list are cleared together, and only when all
        // three exist, so the two lists stay the same length.
        if (pagerAdapter != null && viewPager != null && getService() != null) {
            pagerAdapter.clear();
            getService().clearAllChannels();
        }
    }

    public boolean isOverlayButtonVisible() {
        return closeIcon != null && closeIcon.getVisibility() == View.VISIBLE;

    }

    public ImageSpan getPauseIcon() {
        return adminBadge;
    }

    public boolean isServiceBound() {
        return connected;
    }

    public ImageSpan getOfflineIcon() {
        return affiliateSubBadge;
    }

    public boolean isPlaying() {
        // Buffering, idle or paused all count as not playing. Only STATE_READY with playWhenReady
        // set counts as playing.
        return player != null && player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady() == true;
    }

    public ImageSpan getMutedIcon() {
        return bitsLeader1Badge;
    }

    public boolean isPlayerVisible() {
        return this.playerView != null && this.playerContainer.getVisibility() == View.VISIBLE;
    }

    public void connectAllChannels() {
        if (getService() != null && getService().getAllChannels() != null && getService().getAllChannels().size() > 0) {
            for (final ChatBuffer channel : getService().getAllChannels()) {
                // One task per channel. The buffer is trimmed to the configured chat limit only
                // while the activity exists, but the page adapter is trimmed either way.
                AppExecutors.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (getMainActivity(ChatFragment.this) != null) {
                            channel.applyHistoryLimit(AppSettings.getInstance(getMainActivity(ChatFragment.this)).getChatLimit());
                        }
                        ChatMessageAdapter messages = getPagerAdapter(ChatFragment.this).getPageAdapterByName(channel.getChannel());
                        if (messages != null) {
                            messages.trimToMessageLimit();
                        }
                    }
                });
            }
        }
    }

    public ImageSpan getErrorIcon() {
        return bitsLeader3Badge;
    }

    public void showChatPage() {
        // Assumes viewPager, pagerAdapter and the input views are set. The controls appear only
        // when the current page has a message adapter.
        int position = viewPager.getCurrentItem();

        ChatMessageAdapter messageAdapter = pagerAdapter.getPageAdapter(position);
        if (messageAdapter != null) {
            messageAdapter.loadChannelHistory();
            emoteIcon.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            chatInput.setVisibility(View.VISIBLE);
        }
    }

    public StyleSpan getBoldStyle() {
        return boldSpan;
    }

    public void showOverlayButton() {
        if (closeIcon != null) closeIcon.setVisibility(View.VISIBLE);
    }

    public ImageSpan getHdIcon() {
        return broadcasterBadge;
    }

    public void pausePlayback() {
        playVideo(true, getCurrentChannel().getEncodedChannel(), null, null, null, null, null);
        // Playback is halted only while MainActivity is in the background with the screen off.
        if (AppSettings.getInstance(activity).isPlayerEnabled()) {
            if (MainActivity.inBackground && activity.isScreenOff() &&
                    player != null) {
                player.setPlayWhenReady(false);

            }
        }
    }

    public ImageSpan getSoundIcon() {
        return cheer200000Badge;
    }

    public void bindChatService() {
        // The connected guard keeps repeated calls from binding a second time.
        if (!connected && activity != null) {
            Intent ircIntent = new Intent(getActivity(), TwitchIRCService.class);
            ircIntent.setAction("IRCService.Foreground");
            if (!AppSettings.getInstance(getActivity()).isPauseChat()) {
                // From Android O on, a service started this way must promote itself to the
                // foreground soon after starting. When isPauseChat() is set, a plain startService
                // is used on every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(ircIntent);
                } else {
                    activity.startService(ircIntent);
                }
            } else {
                activity.startService(ircIntent);
            }
            // Flags are 0, so the bind never creates the service; it attaches to the instance
            // started just above. connected records whether the bind succeeded, and disconnectChat
            // unbinds only when it is true.
            connected = activity.bindService(ircIntent, this, 0);
        }
    }

    public ImageSpan getFullscreenIcon() {
        return cheer300000Badge;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void releasePlayer() {
        // All teardown runs on the background executor inside one catch-all. An exception at any
        // step silently skips every later step, so keep risky calls late or guarded.
        AppExecutors.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getMainActivity(ChatFragment.this) != null) {
                        if (AppSettings.getInstance(getMainActivity(ChatFragment.this)).isPlayerEnabled())
                            refreshView(ChatFragment.this);
                    }
                    if (getPlayer(ChatFragment.this) != null) {
                        // stop() comes before release(). The player and track selector fields are
                        // then nulled so isPlaying and getPlaybackPosition see no player.
                        getPlayer(ChatFragment.this).stop();
                        getPlayer(ChatFragment.this).release();
                        setPlayer(ChatFragment.this, null);
                        setTrackSelector(ChatFragment.this, null);
                    }
                    if (getMainActivity(ChatFragment.this) != null) {
                        // Clears any forced orientation and hands rotation back to the user's
                        // setting.
                        getMainActivity(ChatFragment.this).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        getMainActivity(ChatFragment.this).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        ThemeUtils.applyTheme(getMainActivity(ChatFragment.this));
                    }

                    onPlayerReleased(ChatFragment.this);
                    if (getPlayerView(ChatFragment.this) != null) {
                        // Returns the player view to full width and content height after playback.
                        getPlayerView(ChatFragment.this).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        getPlayerView(ChatFragment.this).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    // A failing history load is ignored so the panels below are still hidden.
                    try {
                        loadChannelHistory(getCurrentChannel());
                    } catch (Exception ignore) {
                    }
                    if (getLoadingLayout(ChatFragment.this) != null)
                        getLoadingLayout(ChatFragment.this).setVisibility(View.GONE);
                    if (getOverlayGroup(ChatFragment.this) != null)
                        getOverlayGroup(ChatFragment.this).setOnTouchListener(null);
                    if (getPanelLayout(ChatFragment.this) != null) {
                        getPanelLayout(ChatFragment.this).setOnTouchListener(null);
                        getPanelLayout(ChatFragment.this).setVisibility(View.GONE);
                    }
                    if (getOverlayGroup(ChatFragment.this) != null)
                        getOverlayGroup(ChatFragment.this).setVisibility(View.GONE);
                    if (getProgressBar(ChatFragment.this) != null)
                        getProgressBar(ChatFragment.this).setVisibility(View.GONE);
                    updateScreenFlags(ChatFragment.this);
                    // AppSettings is read again here without a null check on the activity; a null
                    // there ends in the catch-all.
                    if (AppSettings.getInstance(getMainActivity(ChatFragment.this)).isPlayerEnabled()) {
                        updateLayout(ChatFragment.this);
                    }
                } catch (Exception ignore) {
                }
            }

        });
    }

    public ImageSpan getChatIcon() {
        return chatIcon;
    }

    public void disconnectChat() {
        if (chatService != null) {
            if (chatService.getService() != null) {
                // The service is shut down through the binder before unbinding. Afterwards
                // chatService is null until the next connection.
                chatService.getService().shutDownService();
            }
        }
        if (connected) {
            if (activity != null) {
                activity.unbindService(this);
            }
            connected = false;
            chatService = null;
        }
        // The service is stopped and the system UI shown again only when isScrollLocked() returns
        // true; otherwise it keeps running after the unbind.
        if (isScrollLocked()) {
            setSystemUiHidden(false);
            if (activity != null) {
                Intent ircIntent = new Intent(activity, TwitchIRCService.class);
                activity.stopService(ircIntent);
            }
        }
    }

    public ImageSpan getShareIcon() {
        return cheer500000Badge;
    }

    public void leaveAllChannels() {
        if (pagerAdapter != null) {
            // Each page's channel goes through checkHostedChannel; an empty adapter does nothing.
            for (ChannelPagerAdapter.ChannelPage page : pagerAdapter.getPages()) {
                checkHostedChannel(page.channel);
            }
        }
    }

    public ImageSpan getSettingsIcon() {
        return cheer600000Badge;
    }
}
