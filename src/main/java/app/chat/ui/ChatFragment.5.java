package app.chat.ui;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.GooglePlayServicesAdRenderer;
import com.mopub.nativeads.MediaViewBinder;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.ViewBinder;

import http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

import app.adapter.ChannelPagerAdapter;
import app.adapter.ChatMessageAdapter;
import app.adapter.EmoteGridAdapter;
import app.adapter.EmoticonGridAdapter;
import app.scroll.FragmentListener;
import app.chat.emoticon.AppSettings;
import app.chat.emoticon.ChatBuffer;
import app.net.api.HttpRequests;
import app.chat.IrcBinder;
import executor.AppExecutors;
import media.image.cache.ImageCacheManager;
import support.compat.app.ActionBarHolder;
import support.compat.app.MainActivityHost;
import org.telnovik.exoplayer.MChatTrackSelector;
import org.telnovik.gson.Chatters;
import org.telnovik.services.TwitchIRCService;
import org.telnovik.view.activity.MainActivity;

/**
 * Fragment holding the chat channel pages, the stream player and the native ads.
 */
public
class ChatFragment
        extends Fragment
        implements ServiceConnection, ComponentCallbacks2 {

    public TextView errorText;
    public ImageView rstvHeaderImage;
    public ImageView historyBtn;
    public FragmentListener callback;
    public LinearLayout bottomPanel;
    public String pendingTab;
    public ImageButton sendBtn;
    public String currentChannel;
    public TextView statusText;
    public MainActivity activity;
    public MChatTrackSelector trackSelector;
    public RelativeLayout overlayLayout;
    public SimpleExoPlayer player;
    public PlayerView playerView;
    public ImageSpan badgeSpan;
    public ImageSpan globalModBadge;
    public IrcBinder chatService;
    public ImageSpan modBadge;
    public ImageSpan primeBadge;
    public RecyclerView chatList;
    public ViewPager viewPager;
    public ChannelPagerAdapter pagerAdapter;
    public EmoticonGridAdapter emoticonAdapter;
    public EmoteGridAdapter emoteAdapter;
    public TextView hostingHeaderText;
    public MoPubView adView;
    public LinearLayout chatbox;
    public ImageSpan emoteSpan;
    public MoPubNative moPubNative;
    public ImageSpan founderBadge;
    public TextView chatterCountText;
    public MoPubNative.MoPubNativeNetworkListener adListener;
    public ImageSpan cheer1000Span;
    public ImageSpan cheer5000Span;
    public Long videoTime;
    public ImageSpan cheer10000Span;
    public String channelId2;
    public ImageSpan cheer25000Span;
    public ImageSpan cheer50000Span;
    public ImageSpan cheer75000Span;
    public ImageSpan cheer100000Span;
    public String streamTitle;
    public ViewGroup playerContainer;
    public ProgressBar loadingBar;
    public LinearLayout bottomBar;
    public BackgroundColorSpan colorSpan;
    public ForegroundColorSpan highlightSpan;
    public TextView subtitleText;
    public TextView followInfoText;
    public final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    public final String[] badgeIds =
            {"7", "5", "1", "2", "12", "13", "9", "11", "14", "3", "8", "4", "10", "6"};
    /**
     * This matches any single one of the listed characters anywhere in the input.
     */
    public final Pattern specialCharacterPattern = Pattern.compile("[$&+,:;=?@#|]");
    public final String[] chatCommands = {
            "/help", "/color", "/timeout", "/ban", "/unban", "/slow", "/slowoff", "/subscribers",
            "/subscribersoff", "/followers", "/followersoff", "/clearAdapters", "/host", "/unhost",
            "/mod", "/unmod", "/me", "/ignore", "/unignore"
    };
    public final String[] defaultEmoteIds = {
            ":(", ":)", ":/", "B)", "O_o", "<3", "R)", ":>", ":7", ";P", ":O",
            ":|", ":s", ":D", ">(", ";)", "#/", "<]", ":P"
    };
    /**
     * Insertion order is kept, and a repeated keyword is stored once.
     */
    public LinkedHashSet<String> blockedKeywords = new LinkedHashSet<>();
    /**
     * Runnables posted here run on the main thread, whatever thread posts them.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public final String presetKey;
    public final String presetLabel;
    public final String presetName;
    public final String presetTitle;
    public boolean chatVisible;
    public final String presetValue;
    public boolean refreshing;
    public String channelName;
    public boolean isMuted;
    public String title;
    public String channelLogo;
    public String name;
    public boolean connected;
    public boolean isAdRequested;

    @Override
    public void onDestroy() {
        // Exceptions from releasing the player or the ad view are swallowed, so the chat
        // disconnect and super.onDestroy still run.
        try {
            if (player != null) { //stop player when not needed anymore
                player.stop();
                player.release();
                // Nulling the player makes the null checks in onPause, onResume and onStart skip
                // the released instance.
                player = null;
                trackSelector = null;
            }
            if (AppSettings.getInstance(getActivity()).isAdsEnabled())
                adView.destroy();
        }
        catch (Exception ignored) {
        }

        if (isScrollLocked())
            disconnectChat();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (overlayLayout != null) {
            overlayLayout.setVisibility(GONE);
        }
        if (getActivity() != null) {
            // Playback is paused here only during a call, and only when the player view is shown.
            // Otherwise video keeps playing while the fragment is paused.
            if (isInCall(getActivity()) && player != null && playerView.isShown()) {
                player.setPlayWhenReady(false);
            }
        }
    }

    @Override
    public void onResume() {
        if (getActivity() != null) {
            // This mirrors onPause. Playback resumes only when no call is active and the player
            // view is shown.
            if (!isInCall(getActivity()) && player != null && playerView.isShown()) {
                player.setPlayWhenReady(true);
            }
        }
        if (AppSettings.getInstance(getActivity()).isAdsEnabled())
            startCheckTask();
        if (getActivity() != null) {
            if (AppSettings.getInstance(getActivity()).isNeverDim()) {
                getActivity().getWindow().clearFlags(FLAG_KEEP_SCREEN_ON);
                getActivity().getWindow().addFlags(FLAG_KEEP_SCREEN_ON);
            }
            else {
                // Without never-dim, the screen stays on only while the player container is
                // visible. A hidden container lets the screen dim. An INVISIBLE container matches
                // neither branch and leaves the flag as it was.
                if (playerContainer.getVisibility() == GONE
                        && !AppSettings.getInstance(getActivity()).isNeverDim()) {
                    getActivity().getWindow().clearFlags(FLAG_KEEP_SCREEN_ON);
                }
                else if (playerContainer.getVisibility() == VISIBLE) {
                    getActivity().getWindow().clearFlags(FLAG_KEEP_SCREEN_ON);
                    getActivity().getWindow().addFlags(FLAG_KEEP_SCREEN_ON);
                }
            }

            // The action bar is hidden while video is visible.
            if (playerContainer.getVisibility() == VISIBLE){
                updateActionBarTitle();
            }

        }
        super.onResume();
    }

    /**
     * Binds the chat service and joins the current channel or switches to its tab
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        chatService = ((IrcBinder) service);
        hideSystemUI(false);

        //reconnect the chat service

        chatService.reconnect();
        // The service gets this fragment and the activity before the isAdded check. It is wired up
        // even when the fragment has already been detached.
        chatService.getService().setFragment(this);
        chatService.getService().setActivity(activity);


        // Returning here keeps a detached fragment from touching the pager or the views.
        if (!isAdded()) {
            return;
        }

        if (currentChannel != null && chatService != null &&
                chatService.getService() != null) {
            ChatBuffer channel = chatService.getService().getChannel(currentChannel);
            // This channel is unknown to the service. A buffer is created, registered with both
            // the service and the pager, and then joined.
            if (channel == null) {
                channel = new ChatBuffer(currentChannel, activity, this);
                // Without an activity, the buffer keeps its own history limit.
                if (activity != null)
                    channel.setHistoryLimit(
                            AppSettings.getInstance(activity).getHistoryLimit());
                chatService.getService().addChannel(channel);
                pagerAdapter.addChannel(channel);
                joinChannel(currentChannel, channel);

                if (chatService != null &&
                        chatService.getService() != null) {
                    // The IRC join is sent only once the service has a connection.
                    if (chatService.getService().getConnection() != null)
                        chatService.getService().getConnection().join(currentChannel);
                }
            }
            else {

                // The tab change is posted so the pager has handled the adapter changes before the
                // item is selected.
                viewPager.post(() -> {

                    // Passing getCount() asks for one past the last index, and ViewPager clamps
                    // that to the last page. With three tabs, getCount() is 3 and the pager
                    // selects index 2, the tab just added.
                    getPager(ChatFragment.this).setCurrentItem( //auto select channel tab
                            getPagerAdapter(ChatFragment.this).getCount());
                });

                loadChannelAt(pagerAdapter.indexOfChannel(currentChannel));
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the binder makes getService() return null, so later calls skip their service
        // work.
        chatService = null;
        connected = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        //try to unpause chat
        if (AppSettings.getInstance(getActivity()).isPauseChat()) {
            if (getService() != null && getService().getConnection() != null) {
                // onStop sets isAdRequested after it pauses the channel. Checking it here resumes
                // chat once for each pause, and only when this fragment paused it.
                if (isAdRequested) {
                    getService().getConnection()
                            .updateChannelState(getCurrentChannel().getChannel(), null, true, false, false);
                    sendMessage(getResources().getString(org.telnovik.R.string.chat_playing), true);
                    isAdRequested = false;
                }
            }
        }

        ChatBuffer channel = null;
        ChatMessageAdapter adapter = null;


        ViewPager pager;
        if (pagerAdapter != null && (pager = viewPager) != null) {
            adapter = pagerAdapter.getPageAdapter(pager.getCurrentItem());
            // getChannelClamped maps an out-of-range pager index onto an existing channel.
            channel = pagerAdapter.getChannelClamped(viewPager.getCurrentItem());
            loadChannelAt(pagerAdapter.indexOfChannel(channel.getChannel()));
        }

        // The buffer is copied and reversed before the adapter receives it, so the adapter gets
        // the messages in the opposite order to the buffer. Clearing the buffer afterwards stops
        // the same messages being added again on the next start.
        if (adapter != null && channel != null && channel.messages.size() > 0) {
            ArrayList reversed = new ArrayList<>(channel.messages);
            if (reversed.size() > 0) Collections.reverse(reversed);

            adapter.addMessages(reversed);
            channel.clearMessages();
        }

        // Pending messages are flushed even when nothing was moved above. Any exception is ignored
        // so the rest of onStart still runs.
        try {
            adapter.flushPendingMessages();
        }
        catch (Exception ignored) {
        }

        if (getCurrentChannel() != null) {

            getCurrentChannel().setMode(2);
            try {
                if (getService() != null) {
                    getService().setChannelSelected(getCurrentChannel().getChannel());
                }
            }
            catch (Exception ignored) {
            }
        }

        //flush buffered messages of the channels that are not selected
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {

            if (getService() != null) {
                ChatBuffer ch;
                ChatMessageAdapter chatAdapter = null;
                for (ChatBuffer bufAdapter : getService().getAllChannels()) {
                    if (getPagerAdapter(ChatFragment.this) != null && getPager(ChatFragment.this) != null
                            && bufAdapter != getPagerAdapter(ChatFragment.this).getChannelClamped(
                            getPager(ChatFragment.this).getCurrentItem())) {

                        if (getPagerAdapter(ChatFragment.this) != null)
                            chatAdapter = getPagerAdapter(ChatFragment.this).getPageAdapterByName(
                                    bufAdapter.getChannel());

                        ch = bufAdapter;
                        if (chatAdapter != null && ch.messages.size() > 0) {
                            ArrayList msges =
                                    new ArrayList<>(ch.messages);
                            if (msges.size() > 0) Collections.reverse(msges);

                            chatAdapter.addMessages(msges);

                            ch.clearMessages();

                            // The anonymous Runnable needs a final copy of the adapter, because
                            // chatAdapter is reassigned on each pass.
                            ChatMessageAdapter finalChatAdapter = chatAdapter;
                            AppExecutors.mainThread().execute(new Runnable() {
                                @Override
                                public void run() {
                                    finalChatAdapter.flushPendingIfIdle();

                                }
                            });
                        }
                    }
                }
            }
        });

        //remove tabs whose channels are no longer open
        try {
            if (pagerAdapter != null) {
                int pageCount = pagerAdapter.getCount();
                // The scan runs only when the pager holds more pages than the service has
                // channels. Equal counts are taken to mean no tab is stale.
                if (getService() != null &&
                        pageCount > getService().getAllChannels().size()) {
                    for (int channelIndex = 0; channelIndex < pageCount; channelIndex++) {
                        if (!getService().getAllChannels()
                                .contains(pagerAdapter.getChannel(channelIndex))) {
                            // Removing a page shifts the next one down into the same index, so the
                            // index and the count both step back and that slot is checked again.
                            // For example, with pages a, b and c where b is closed, b is removed
                            // at index 1, c moves to index 1, and the loop reads index 1 again.
                            pagerAdapter.removePage(channelIndex);
                            pageCount--;
                            channelIndex--;
                        }
                    }
                }
            }
        }
        catch (ConcurrentModificationException ignored) {
        }

        chatVisible = false;

        if (player != null) {
            // This restores what onStop saved. Playback stops while seeking to a positive saved
            // position and then restarts. A null or zero videoTime just resumes playback from
            // where it is.
            if (playerContainer.getVisibility() == VISIBLE && getActivity() != null
                    && !AppSettings.getInstance(getActivity()).isPlayVideo()) {
                if (videoTime != null && videoTime > 0) {
                    player.setPlayWhenReady(false);
                    player.seekTo(videoTime);
                }
                player.setPlayWhenReady(true);
            }
        }
        try {
            if (pagerAdapter.getCount()>0){
                if (getCurrentChannel() != null) {
                    // Returning here ends onStart, so fetchChannelInfo below is skipped too.
                    if (activity == null){
                        return;
                    }
                    HttpRequests
                            .sendLowerCase(getCurrentChannel().getEncodedChannel(), new HttpRequests.ResponseCallback() {
                        @Override
                        public void onResponse(HttpResponse response) {
                            InputStream input;
                            try {
                                input = response.getBody().getStream();
                                Chatters chatters = getGson(ChatFragment.this)
                                        .fromJson(new InputStreamReader(input, "UTF-8"),
                                                Chatters.class);

                                if (chatters != null) {
                                    // The chatters are stored on whichever channel is current when
                                    // the response arrives.
                                    getCurrentChannel().chatters = chatters;

                                    // The autocomplete refresh goes to the main thread, and only
                                    // while the fragment is attached.
                                    if (isAdded()){
                                        AppExecutors.mainThread().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateAutoComplete(getCurrentChannel());
                                            }
                                        });

                                    }
                                }
                            }
                            catch (Exception ignored) {
                            }

                            // This close runs after a parse failure too, because every exception
                            // in the read is caught above.
                            response.close();
                        }

                        @Override
                        public void onFailure(IOException ignored){

                        }
                    }, activity);
                }
            }
        }
        catch (Exception ignored){
        }
        if (viewPager != null) {
            fetchChannelInfo(viewPager.getCurrentItem());
        }
    }

    /**
     * Pause chat and media playback, saving the video position
     */
    @Override
    public void onStop() {
        super.onStop();

        bottomBar.setVisibility(GONE);
        bottomPanel.setVisibility(GONE);
        hostingHeaderText.setVisibility(GONE);

        statusText.setVisibility(GONE);

        //pause chat while stopped
        if (AppSettings.getInstance(getActivity()).isPauseChat()) {
            if (getService() != null && getService().getConnection() != null) {
                getService().getConnection()
                        .updateChannelState(getCurrentChannel().getChannel(), null, false, true, false);
                sendMessage(getResources().getString(org.telnovik.R.string.chat_paused), true);
                // This flag tells onStart to undo the pause. Without it the channel would stay
                // paused after returning.
                isAdRequested = true;
            }
        }

        // chatVisible is true after onStop and false after onStart.
        chatVisible = true;

        chatbox.setVisibility(GONE);

        showChatPage();

        // The position is saved only under the same condition onStart uses to restore it: the
        // player is shown and isPlayVideo is off.
        if (player != null && playerView.isShown()) {
            if (getActivity() != null && !AppSettings.getInstance(getActivity()).isPlayVideo()) {
                videoTime = player.getCurrentPosition();
                player.setPlayWhenReady(false);
            }
        }
    }

    /**
     * The switch covers only two of the trim levels. The lint annotation lets that pass.
     */
    @Override
    @SuppressLint("SwitchIntDef")
    public void onTrimMemory(int level) {
        ChatMessageAdapter adapter;
        // Only the complete and running-critical levels are handled. Any other level leaves memory
        // as it is.
        switch (level) {
            case TRIM_MEMORY_COMPLETE:
                // Page adapters are trimmed one at a time, and a failure on one page is ignored,
                // so the remaining pages are still trimmed.
                for (int i = 0; i < pagerAdapter.getPageCount(); i++) {
                    try {
                        adapter = pagerAdapter.getPageAdapter(i);
                        adapter.trimOldMessages();
                    }
                    catch (Exception ignore) {
                    }
                }
                // After the adapters, each page's channel buffer is trimmed as well.
                for (ChannelPagerAdapter.ChannelPage page : pagerAdapter.getPages()) {
                    ChatBuffer channel = page.channel;
                    channel.trimMessages();
                }
                if (activity != null) {

                    // The memory image cache is cleared on the main thread. A failure there is
                    // ignored.
                    AppExecutors.mainThread().execute(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                ImageCacheManager.get(getMainActivity(ChatFragment.this)).clearMemory();

                            }
                            catch (Exception ignored) {
                            }
                        }
                    });
                }
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                for (int i = 0; i < pagerAdapter.getPageCount(); i++) {
                    try {
                        adapter = pagerAdapter.getPageAdapter(i);
                        adapter.trimOldMessages();
                    }
                    catch (Exception ignore) {
                    }
                }
                for (ChannelPagerAdapter.ChannelPage page : pagerAdapter.getPages()) {
                    ChatBuffer channel = page.channel;
                    channel.trimMessages();
                }
                if (activity != null) {

                    AppExecutors.mainThread().execute(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                ImageCacheManager.get(getMainActivity(ChatFragment.this)).clearMemory();

                            }
                            catch (Exception ignored) {
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * Hides the action bar if it is showing
     */
    private void updateActionBarTitle() {

        try {
            // Any failure is ignored, including a host activity that does not implement
            // MainActivityHost.
            final ActionBarHolder actionBar = ((MainActivityHost) getActivity()).getActionBarHolder();
            if (actionBar.isShowing()) {
                ((MainActivityHost) getActivity()).getActionBarHolder().hide();
            }
        } catch (Exception e) {
            //do nothing
        }

    }

    /**
     * These static helpers assign the field and return the same value, so they can be used inside
     * an expression.
     */
    public static SimpleExoPlayer setPlayer(ChatFragment fragment, SimpleExoPlayer player) {
        fragment.player = player;
        return player;
    }

    public static String setChannelId2(ChatFragment fragment, String channelId2) {
        fragment.channelId2 = channelId2;
        return channelId2;
    }

    public static String setTitle(ChatFragment fragment, String title) {
        fragment.title = title;
        return title;
    }

    public static String setChannelLogo(ChatFragment fragment, String channelLogo) {
        fragment.channelLogo = channelLogo;
        return channelLogo;
    }

    public static String setChannelName(ChatFragment fragment, String channelName) {
        fragment.channelName = channelName;
        return channelName;
    }

    public static String setPendingTab(ChatFragment fragment, String pendingTab) {
        fragment.pendingTab = pendingTab;
        return pendingTab;
    }

    public static void handleInput(ChatFragment fragment, String text) {
        fragment.handleInput(text);
    }

    /**
     * Shows the text in the action bar's custom view
     */
    private void setActionBarText(String text) {
        // The custom view is expected to be a TextView. Any failure is ignored and the text stays
        // unchanged.
        try {
            ActionBarHolder actionBar = activity.getActionBarHolder();
            if (actionBar != null) {
                View view = actionBar.getCustomView();
                if (view != null) {
                    ((TextView) view).setText(text);
                    // The options menu is rebuilt so it matches the new text.
                    activity.invalidateOptionsMenu();
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static void refreshViews(ChatFragment fragment) {
        fragment.refreshViews();
    }

    /**
     * Creates the native ad loader with renderers matching the current theme
     */
    private void setupNativeAds() {
        if (AppSettings.getInstance(activity).isAdsEnabled()) {
            if (activity != null) {
                // The amoled theme takes precedence over the dark setting. The three branches
                // differ only in their layout resources.
                if (MainActivity.amoledTheme) {
                    moPubNative = new MoPubNative(activity, "YOUR_MOPUB_AD_UNIT_ID", adListener);
                    MoPubStaticNativeAdRenderer staticRenderer = new MoPubStaticNativeAdRenderer(
                            new ViewBinder.Builder(org.telnovik.R.layout.native_mopub_amo)
                                    .iconImageId(org.telnovik.R.id.icon_mopub)
                                    .titleId(org.telnovik.R.id.tv_title_native_mopub)
                                    .textId(org.telnovik.R.id.tv_description_native_mopub)
                                    .callToActionId(org.telnovik.R.id.b_cta_mopub)
                                    .privacyInformationIconImageId(org.telnovik.R.id.provider_view_mopub)
                                    .build());
                    GooglePlayServicesAdRenderer googleRenderer = new GooglePlayServicesAdRenderer(
                            new MediaViewBinder.Builder(org.telnovik.R.layout.native_mopub_amo)
                                    .iconImageId(org.telnovik.R.id.icon_mopub)
                                    .titleId(org.telnovik.R.id.tv_title_native_mopub)
                                    .textId(org.telnovik.R.id.tv_description_native_mopub)
                                    .callToActionId(org.telnovik.R.id.b_cta_mopub)
                                    .privacyInformationIconImageId(org.telnovik.R.id.provider_view_mopub)
                                    .build());
                    // The Facebook binder reuses the same view ids as the other renderers, so one
                    // layout can be filled by any network.
                    FacebookAdRenderer facebookRenderer = new FacebookAdRenderer(
                            new FacebookAdRenderer.FacebookViewBinder.Builder(org.telnovik.R.layout.native_facebook_amo)
                                    .textId(org.telnovik.R.id.tv_description_native_mopub)
                                    .mediaViewId(org.telnovik.R.id.icon_mopub)
                                    .adChoicesRelativeLayoutId(org.telnovik.R.id.provider_view_mopub)
                                    .advertiserNameId(org.telnovik.R.id.tv_title_native_mopub)
                                    .callToActionId(org.telnovik.R.id.b_cta_mopub)
                                    .build());
                    // MoPub uses the first registered renderer that supports an ad, so the
                    // network-specific renderers go ahead of the static one.
                    moPubNative.registerAdRenderer(googleRenderer);
                    moPubNative.registerAdRenderer(facebookRenderer);
                    moPubNative.registerAdRenderer(staticRenderer);
                }
                else if (AppSettings.getInstance(activity).isUseDarkTheme()) {
                    moPubNative = new MoPubNative(activity, "YOUR_MOPUB_AD_UNIT_ID", adListener);
                    MoPubStaticNativeAdRenderer staticRenderer = new MoPubStaticNativeAdRenderer(
                            new ViewBinder.Builder(org.telnovik.R.layout.native_mopub_dark)
                                    .iconImageId(org.telnovik.R.id.icon_mopub)
                                    .titleId(org.telnovik.R.id.tv_title_native_mopub)
                                    .textId(org.telnovik.R.id.tv_description_native_mopub)
                                    .callToActionId(org.telnovik.R.id.b_cta_mopub)
                                    .privacyInformationIconImageId(org.telnovik.R.id.provider_view_mopub)
                                    .build());
                    GooglePlayServicesAdRenderer googleRenderer = new GooglePlayServicesAdRenderer(
                            new MediaViewBinder.Builder(org.telnovik.R.layout.native_mopub_dark)
                                    .iconImageId(org.telnovik.R.id.icon_mopub)
                                    .titleId(org.telnovik.R.id.tv_title_native_mopub)
                                    .textId(org.telnovik.R.id.tv_description_native_mopub)
                                    .callToActionId(org.telnovik.R.id.b_cta_mopub)
                                    .privacyInformationIconImageId(org.telnovik.R.id.provider_view_mopub)
                                    .build());
                    FacebookAdRenderer facebookRenderer = new FacebookAdRenderer(
                            new FacebookAdRenderer.FacebookViewBinder.Builder(org.telnovik.R.layout.native_facebook_dark)
                                    .textId(org.telnovik.R.id.tv_description_native_mopub)
                                    .mediaViewId(org.telnovik.R.id.icon_mopub)
                                    .adChoicesRelativeLayoutId(org.telnovik.R.id.provider_view_mopub)
                                    .advertiserNameId(org.telnovik.R.id.tv_title_native_mopub)
                                    .callToActionId(org.telnovik.R.id.b_cta_mopub)
                                    .build());
                    moPubNative.registerAdRenderer(googleRenderer);
                    moPubNative.registerAdRenderer(facebookRenderer);
                    moPubNative.registerAdRenderer(staticRenderer);
                }
                else {
                    moPubNative = new MoPubNative(activity, "YOUR_MOPUB_AD_UNIT_ID", adListener);
                    MoPubStaticNativeAdRenderer staticRenderer = new MoPubStaticNativeAdRenderer(
                            new ViewBinder.Builder(org.telnovik.R.layout.native_mopub_light)
                                    .iconImageId(org.telnovik.R.id.icon_mopub)
                                    .titleId(org.telnovik.R.id.tv_title_native_mopub)
                                    .textId(org.telnovik.R.id.tv_description_native_mopub)
                                    .callToActionId(org.telnovik.R.id.b_cta_mopub)
                                    .privacyInformationIconImageId(org.telnovik.R.id.provider_view_mopub)
                                    .build());
                    GooglePlayServicesAdRenderer googleRenderer = new GooglePlayServicesAdRenderer(
                            new MediaViewBinder.Builder(org.telnovik.R.layout.native_mopub_light)
                                    .iconImageId(org.telnovik.R.id.icon_mopub)
                                    .titleId(org.telnovik.R.id.tv_title_native_mopub)
                                    .textId(org.telnovik.R.id.tv_description_native_mopub)
                                    .callToActionId(org.telnovik.R.id.b_cta_mopub)
                                    .privacyInformationIconImageId(org.telnovik.R.id.provider_view_mopub)
                                    .build());
                    FacebookAdRenderer facebookRenderer = new FacebookAdRenderer(
                            new FacebookAdRenderer.FacebookViewBinder.Builder(org.telnovik.R.layout.native_facebook_light)
                                    .textId(org.telnovik.R.id.tv_description_native_mopub)
                                    .mediaViewId(org.telnovik.R.id.icon_mopub)
                                    .adChoicesRelativeLayoutId(org.telnovik.R.id.provider_view_mopub)
                                    .advertiserNameId(org.telnovik.R.id.tv_title_native_mopub)
                                    .callToActionId(org.telnovik.R.id.b_cta_mopub)
                                    .build());
                    moPubNative.registerAdRenderer(googleRenderer);
                    moPubNative.registerAdRenderer(facebookRenderer);
                    moPubNative.registerAdRenderer(staticRenderer);
                }
            }
        }
    }

    public ImageSpan getCheer1000Span() {
        return cheer1000Span;
    }

    public ImageSpan getCheer5000Span() {
        return cheer5000Span;
    }

    public ImageSpan getCheer10000Span() {
        return cheer10000Span;
    }

    public ImageSpan getCheer25000Span() {
        return cheer25000Span;
    }

    public ImageSpan getCheer50000Span() {
        return cheer50000Span;
    }

    public ImageSpan getCheer75000Span() {
        return cheer75000Span;
    }

    public ImageSpan getCheer100000Span() {
        return cheer100000Span;
    }

    /**
     * Returns the channel buffer we're on
     *
     * @return the selected channel, or null without pager
     */
    public ChatBuffer getCurrentChannel() {
        // Null without a pager or an adapter. Otherwise the page index is clamped, so some channel
        // is always returned.
        return pagerAdapter != null && viewPager != null ?
                pagerAdapter.getChannelClamped(viewPager.getCurrentItem()) : null;
    }

    public Bundle getChannelBundle() {
        Bundle bundle = new Bundle();

        // With no current channel, the bundle is empty.
        if (getCurrentChannel() != null) {

            bundle.putString("Logo",
                    getCurrentChannel().displayName);
            bundle.putBoolean("isLive", getCurrentChannel().hidden);
            if (getCurrentChannel().channelTopic == null){
                bundle.putString("Name", getCurrentChannel().getEncodedChannel());
            }
            else {
                // Name is always the encoded channel. DisplayName is added only when channelTopic
                // is set.
                bundle.putString("Name", getCurrentChannel().getEncodedChannel());
                bundle.putString("DisplayName", getCurrentChannel().channelTopic);
            }
        }
        return bundle;
    }

    public ImageSpan getFounderBadge() {
        return founderBadge;
    }

    public ImageSpan getGlobalModBadge() {
        return globalModBadge;
    }

    /**
     * Returns the highlight color span
     *
     * @return
     */
    public ForegroundColorSpan getHighlightSpan() {
        return highlightSpan;
    }

    /**
     * Returns the background color span
     *
     * @return
     */
    public BackgroundColorSpan getColorSpan() {
        return colorSpan;
    }

    /**
     * Returns the bound chat service, or null when not bound
     *
     * @return
     */
    public TwitchIRCService getService() {
        // Returns null both when unbound and when the binder has no service.
        if (chatService != null) {
            if (chatService.getService() != null)
                return chatService.getService();
        }
        return null;
    }

    /**
     * This boxes the primitive field, so the result is never null.
     */
    public Boolean isMuted() {
        return isMuted;
    }

    public ImageSpan getModBadge() {
        return modBadge;
    }

    public ImageSpan getEmoteSpan() {
        return emoteSpan;
    }

    public String getChannelId2() {
        return channelId2;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    public ImageSpan getPrimeBadge() {
        return primeBadge;
    }

    /**
     * Turns off chat beside the video in landscape and lets the player fill the screen
     */
    public void closeChatWithVideo() {
        if (activity != null) {
            // The change applies only in landscape with chat-beside-video turned on. The toggle
            // turns that setting off, and the player is sized to fill its parent.
            if (activity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                if (AppSettings.getInstance(activity).isChatWithVideo()) {
                    AppSettings.getInstance(activity).toggleChatWithVideo();
                    if (playerContainer != null) {
                        playerContainer.getLayoutParams().width =
                                ViewGroup.LayoutParams.MATCH_PARENT;
                        playerContainer.getLayoutParams().height =
                                ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                }
            }
        }
    }

    public ImageSpan getBadgeSpan() {
        return badgeSpan;
    }

    /**
     * Returns current chatter count
     *
     * @return
     */
    public String getChatterCount() {
        // This is the displayed text, not a parsed number. It is null when the view is absent.
        return chatterCountText != null ? chatterCountText.getText().toString() : null;
    }

}
