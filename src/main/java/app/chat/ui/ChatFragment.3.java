package app.chat.ui;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.AdapterHelper;

import java.util.LinkedHashSet;
import java.util.regex.Pattern;

import app.adapter.ChannelPagerAdapter;
import app.adapter.ChatMessageAdapter;
import app.adapter.EmoteAdapter;
import app.adapter.EmoteGridAdapter;
import app.adapter.EmoteSuggestionAdapter;
import app.adapter.EmoticonGridAdapter;
import app.chat.emoticon.AppSettings;
import app.chat.emoticon.ChatBuffer;
import app.net.api.HttpRequests;
import app.prefs.PreferencesWrapper;
import app.scroll.FragmentListener;
import app.chat.IrcBinder;
import app.ui.theme.DisplayUtils;
import app.ui.theme.NetworkUtils;
import org.telnovik.R;
import org.telnovik.view.activity.MainActivity;
import org.telnovik.view.custom.CustomMultiAutoCompleteTextView;
import org.telnovik.view.custom.FixedGridLayoutManager;
import org.telnovik.view.custom.FixedGridLayoutManagerEmote;

/**
 * Fragment holding the chat, player, emote panels and ads. Its static accessors let other classes
 * read fields and call private methods through an instance.
 */
public class ChatFragment extends Fragment implements ServiceConnection, ComponentCallbacks2 {
    /**
     * A single bandwidth meter shared by every instance of this fragment.
     */
    public static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    public GridView emoteGrid;
    public GridView badgeGrid;
    public GridView cheerGrid;
    public ImageView historyButton;
    public RelativeLayout loadingLayout;
    public ImageView closeIcon;
    public FragmentListener listener;
    public LinearLayout bottomPanel2;
    public String pendingInput;
    public ImageButton fullscreenButton;
    public LinearLayout dividerLayout;
    public String streamTitle;
    public TextView statusText;
    public MainActivity activity;
    public RelativeLayout overlayLayout;
    public FixedGridLayoutManager emoteLayoutManager;
    public ArrayAdapter<String> suggestionAdapter;
    public LinearLayout bottomBar2;
    public SimpleExoPlayer player;
    public ImageSpan emoteSpan;
    public PlayerView playerView;
    public IrcBinder chatService;
    public ImageView controlIcon;
    public RecyclerView emoteRecyclerView;
    public View dividerView;
    public ViewPager viewPager;
    public View footerView;
    public ChannelPagerAdapter pagerAdapter;
    public EmoteGridAdapter badgeAdapter;
    public EmoteAdapter emoteAdapter;
    public RelativeLayout controlsLayout;
    public EmoteSuggestionAdapter emoteSuggestionAdapter;
    public TextView helpText;
    public MoPubView adView;
    public EmoticonGridAdapter emoticonAdapter;
    public LinearLayout bottomBar;
    public ImageView logoView;
    public AdapterHelper adapterHelper;
    public TextView chatterCountText;
    public TextView goToChannelModeText;
    public TextView descriptionText;
    public TextView favHeaderText;
    public Long timestamp;
    public String channelId2;
    public String channelSlug;
    public String channelName;
    public View rootView;
    public ViewGroup playerContainer;
    public ProgressBar loadingBar;
    public RelativeLayout rootLayout;
    public LinearLayout bottomPanel;
    public CustomMultiAutoCompleteTextView chatInput;
    public FixedGridLayoutManagerEmote emoteLayoutManager2;
    public TextView chatTitle;
    public TextView bttvTabButton;
    public LinearLayout chatLayout;
    public TextView uptimeText;
    public RelativeLayout bannersContainer;
    public TextView errorText;
    public final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    public final String[] badgeIds = { "7", "5", "1", "2", "12", "13", "9", "11", "14", "3", "8", "4", "10", "6" };
    /**
     * Matches any one of the listed punctuation characters.
     */
    public final Pattern specialCharPattern = Pattern.compile("[$&+,:;=?@#|]");
    public final String[] commands = {"/help", "/color", "/timeout", "/ban", "/unban", "/slow", "/slowoff", "/subscribers", "/subscribersoff", "/followers", "/followersoff", "/clearAdapters", "/host", "/unhost", "/mod", "/unmod", "/me", "/ignore", "/unignore"};
    public final String[] emoticons = { ":(", ":)", ":/", "B)", "O_o", "<3", "R)", ":>", ":7", ";P", ":O", ":|", ":s", ":D", ">(", ";)", "#/", "<]", ":P" };
    /**
     * Keeps users in insertion order and ignores duplicates.
     */
    public LinkedHashSet<String> uniqueUsers = new LinkedHashSet<>();
    /**
     * Work posted here runs on the main thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public final String channelName2;
    public final String clientId;
    public final String accessToken;
    public final String channelName3;
    public boolean chatVisible;
    public final String accessToken2;
    public boolean landscape;
    public boolean chatEnabled;
    public String pendingMessage;
    public boolean connected;
    public String accessToken3;
    public String channelTitle;
    public String chatUrl;
    public boolean isMuted;
    public boolean isEmoteShown;
    public boolean hasPendingInput;

    public static MoPubView getAdView2(ChatFragment from) {
        return from.adView;
    }

    /**
     * The flag and the text are cleared together, so isPendingInputSet and getPendingInput stay
     * consistent.
     */
    private void resetPendingState() {
        this.hasPendingInput = false;
        this.pendingInput = null;
    }

    public static RelativeLayout getToolbarLayout(ChatFragment from) {
        return from.bannersContainer;
    }

    private void setupChatList() {
        // Logging channels build the emote grid. Other channels only request the user id, and only
        // when the device is online.
        if(getCurrentChannel().logging) {
            if (activity == null) return;
            try {
                if (loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);
                // The adapter is built once and reused across calls. Headers are switched off only
                // when it is first created.
                if (emoticonAdapter == null) {
                    emoticonAdapter = new EmoticonGridAdapter(activity, getCurrentChannel().users, getCurrentChannel().pendingUsers, chatInput, emoticons, emoteSuggestionAdapter);
                    emoticonAdapter.setShowHeaders(false);
                }
                emoteRecyclerView.setHasFixedSize(true);
                // Keeps up to 100 off-screen emote views ready for reuse.
                emoteRecyclerView.setItemViewCacheSize(100);
                // A 5 dp bottom padding converted to pixels. For example, at density 3.0 this is
                // 15 px.
                final int defaultPadding = (int) (5 * activity.getResources().getDisplayMetrics().density);
                emoteRecyclerView.setPadding(0, 0, 0, defaultPadding);
                // Item width for the emote grid, using the same formula as onConfigurationChanged
                // so both keep matching columns. Sizes of 18 or less are treated as 18 and
                // multiplied by 2.5. For example, 36 px for 18 gives 90, while a size whose pixel
                // value is 48 gives 96.
                int emoteSize = AppSettings.getInstance(activity).getEmoteSize() <= 18 ? (int) (DisplayUtils.dpToPixels(activity, 18) * 2.5) : (DisplayUtils.dpToPixels(activity, AppSettings.getInstance(activity).getEmoteSize()) * 2);
                int deviceWidth = activity.getResources().getDisplayMetrics().widthPixels;
                if (emoteLayoutManager2 == null)
                    emoteLayoutManager2 = new FixedGridLayoutManagerEmote(activity, (int) (emoteSize));
                // The width is set on every call, even when the manager is reused, so a changed
                // emote size takes effect without creating a new manager.
                emoteLayoutManager2.setItemWidth(emoteSize);
                // The layout manager and adapter are attached only once. Later calls just resize
                // and refresh the existing grid.
                if (emoteRecyclerView.getLayoutManager() == null) {
                    emoteRecyclerView.setLayoutManager(emoteLayoutManager2);
                    emoticonAdapter.attachLayoutManager(emoteLayoutManager2);
                }
                if (emoteRecyclerView.getAdapter() == null) {
                    emoteRecyclerView.setAdapter(emoticonAdapter);
                    emoteSuggestionAdapter.setEmoticonAdapter(emoticonAdapter);
                }
                // The loading layout is shown while the grid is prepared and hidden again before
                // the data refresh and reveal.
                loadingLayout.setVisibility(View.GONE);
                emoticonAdapter.notifyDataSetChanged();
                emoteRecyclerView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        } else {
            // The buffer is read before the activity check, so the callback gets the channel that
            // was current when the request was made.
            final ChatBuffer buffer = getCurrentChannel();
            if (activity == null) return;
            if (NetworkUtils.isOnline(activity))
                HttpRequests.fetchUserId(AppSettings.getInstance(activity).getUserName(), new UserIdCallback(this, buffer), activity);
        }
    }

    public static AdapterHelper getAdapterHelper(ChatFragment from) {
        return from.adapterHelper;
    }

    /**
     * Any exception is ignored, including a failed cast of the host activity.
     */
    private void ensurePlaying() {
        try {
            if (!((b.c.a.e_2) getActivity()).y().s())
                ((b.c.a.e_2) getActivity()).y().z();
        } catch (Exception e) {
        }
    }

    public static void refreshEmotes(ChatFragment from) {
        from.loadBannerAd();
    }

    /**
     * Shows a picker from 0 to 360, starting at the last saved value. On OK the value is stored
     * under sleepHour before the stream manager is notified.
     */
    private void showSleepTimerDialog() {
        if (activity != null) {
            // Settings are read and written through the named settings file opened in
            // multi-process mode.
            final SharedPreferences prfe = new PreferencesWrapper(getActivity().getApplicationContext().getSharedPreferences(activity.getResources().getString(R.string.key_settings_file), Context.MODE_MULTI_PROCESS));
            ScrollView sView = new ScrollView(activity);
            float dK = activity.getResources().getDisplayMetrics().density;
            sView.setPadding((int) (24 * dK), (int) (5 * dK), (int) (24 * dK), (int) (5 * dK));

            final NumberPicker mPicker = new NumberPicker(activity);
            mPicker.setMinValue(0);
            mPicker.setMaxValue(360);
            // If nothing has been saved yet, the picker starts at 0.
            mPicker.setValue(prfe.getInt("sleepHour", 0));

            final LinearLayout lParent = new LinearLayout(activity);
            lParent.setOrientation(LinearLayout.VERTICAL);

            TextView mText = new TextView(activity);

            setPickerTextColor(mPicker, activity.getResources().getColor(R.color.white));

            mText.setTextColor(activity.getResources().getColor(R.color.white));

            lParent.addView(mPicker);
            lParent.addView(mText);
            sView.addView(lParent);

            // getActivity is checked again because the dialog needs a live host activity.
            if (getActivity() != null) {
                b.c.a.d_2.a_2 alertDialog = new b.c.a.d_2.a_2(getActivity());
                alertDialog.b(getActivity().getString(R.string.sleep_timer)).b(sView)
                        .a(true)
                        .c(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int hours = mPicker.getValue();
                                prfe.edit().putInt("sleepHour", hours).apply();
                                getStreamManager(ChatFragment.this).onSleepTimerChanged();
                            }
                        })
                        .c();
            }
        }
    }

    public static boolean isPendingInputSet(ChatFragment from) {
        return from.hasPendingInput;
    }

    /**
     * The player is released first. The channel topic and pending message are then copied into
     * MainActivity's static fields before showChat runs, so they are set when the chat opens.
     */
    private void launchStream() {
        if (activity != null) {
            releasePlayer();
            MainActivity.channelTopic = getCurrentChannel().channelTopic;
            MainActivity.pendingMessage = pendingMessage;
            activity.showChat();
        }
    }

    public static String getPendingInput(ChatFragment from) {
        return from.pendingInput;
    }

    /**
     * The player is released before the listener is asked to refresh.
     */
    private void notifyListenerRefresh() {
        releasePlayer();
        this.listener.onRefresh();
    }

    public static Pattern getSpecialCharPattern(ChatFragment self) {
        return self.specialCharPattern;
    }

    private void updateKeepScreenOn() {
        if (activity == null) return;
        // Fullscreen is applied, the banner container is shown, and the chat layout is stacked
        // vertically before the screen flag is decided.
        applyFullscreen(true);

        if (bannersContainer != null) bannersContainer.setVisibility(View.VISIBLE);

        if (chatLayout != null) {
            chatLayout.setOrientation(LinearLayout.VERTICAL);
        }
        // With never-dim on, the screen is kept on regardless of the player. Otherwise the flag is
        // set only while the player container is visible and cleared when it is gone. A null or
        // invisible container leaves the flag unchanged.
        if (AppSettings.getInstance(activity).isNeverDim()) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            if (playerContainer != null) {
                if (playerContainer.getVisibility() == View.GONE && !AppSettings.getInstance(activity).isNeverDim()) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else if (playerContainer.getVisibility() == View.VISIBLE) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    }

    public static String[] getBadgeIds(ChatFragment self) {
        return self.badgeIds;
    }

    public static CustomMultiAutoCompleteTextView getInputField(ChatFragment self) {
        return self.chatInput;
    }

    public static String[] getChatCommands(ChatFragment self) {
        return self.commands;
    }

    public static ArrayAdapter getSuggestionAdapter(ChatFragment self) {
        return self.suggestionAdapter;
    }

    public static void initChatList(ChatFragment from) {
        from.setupChatList();
    }

    public static GridView getEmoteGridView(ChatFragment from) {
        return from.emoteGrid;
    }

    public static RelativeLayout getLoadingLayout(ChatFragment from) {
        return from.loadingLayout;
    }

    public static GridView getBadgeGridView(ChatFragment from) {
        return from.badgeGrid;
    }

    public static LinearLayout getSuggestionsLayout(ChatFragment from) {
        return from.bottomPanel;
    }

    public static String[] getSmileyCodes(ChatFragment self) {
        return self.emoticons;
    }

    public static View getEmoteSheet(ChatFragment from) {
        return from.rootView;
    }

    public static LinkedHashSet getUniqueUsers(ChatFragment from) {
        return from.uniqueUsers;
    }

    public static LinearLayout getEmotePanel(ChatFragment from) {
        return from.bottomBar;
    }

    public static LinearLayout getChatContainer(ChatFragment from) {
        return from.bottomPanel2;
    }

    public static ChannelPagerAdapter getPagerAdapter(ChatFragment from) {
        return from.pagerAdapter;
    }

    public static TextView getFollowersText(ChatFragment from) {
        return from.helpText;
    }

    public static Gson getGson(ChatFragment from) {
        return from.gson;
    }

    public static TextView getTitleText(ChatFragment from) {
        return from.statusText;
    }

    public static EmoteGridAdapter getBadgeAdapter(ChatFragment from) {
        return from.badgeAdapter;
    }

    public static LinearLayout getBottomPanel(ChatFragment from) {
        return from.bottomBar2;
    }

    public static EmoteAdapter getEmoteAdapter(ChatFragment from) {
        return from.emoteAdapter;
    }

    public static GridView getCheerGridView(ChatFragment from) {
        return from.cheerGrid;
    }

    public static EmoteSuggestionAdapter getSuggestionHelper(ChatFragment from) {
        return from.emoteSuggestionAdapter;
    }

    public static TextView getChatTitle(ChatFragment from) {
        return from.chatTitle;
    }

    public static ImageView getLogoImage(ChatFragment from) {
        return from.closeIcon;
    }

    public static TextView getStreamTitle(ChatFragment from) {
        return from.bttvTabButton;
    }

    public static boolean isPlaying(ChatFragment from) {
        return from.chatVisible;
    }

    public static TextView getUptimeText(ChatFragment from) {
        return from.uptimeText;
    }

    public static void updateLayout(ChatFragment from) {
        from.scheduleAdRefresh();
    }

    public static TextView getErrorText(ChatFragment from) {
        return from.errorText;
    }

    public static void refreshOverlay(ChatFragment from) {
        from.loadNativeAds();
    }

    public static ViewPager getPager(ChatFragment from) {
        return from.viewPager;
    }

    public static SimpleExoPlayer getPlayer(ChatFragment from) {
        return from.player;
    }

    public static IrcBinder getDataStore(ChatFragment from) {
        return from.chatService;
    }

    public static String getChatUrl(ChatFragment from) {
        return from.chatUrl;
    }

    public static RelativeLayout getOverlayLayout(ChatFragment from) {
        return from.overlayLayout;
    }

    public static ProgressBar getProgressBar(ChatFragment from) {
        return from.loadingBar;
    }

    public static RelativeLayout getSendLayout(ChatFragment from) {
        return from.rootLayout;
    }

    public static ViewGroup getOverlayGroup(ChatFragment from) {
        return from.playerContainer;
    }

    public static LinearLayout getChatLayout(ChatFragment from) {
        return from.chatLayout;
    }

    public static PlayerView getPlayerView(ChatFragment from) {
        return from.playerView;
    }

    public static LinearLayout getPanelLayout(ChatFragment from) {
        return from.dividerLayout;
    }

    public static String getChannelId(ChatFragment from) {
        return from.channelId2;
    }

    public static ImageView getMuteIcon(ChatFragment from) {
        return from.controlIcon;
    }

    public static Handler getMainHandler(ChatFragment self) {
        return self.mainHandler;
    }

    public static View getDivider(ChatFragment from) {
        return from.dividerView;
    }

    public static String getAccessToken(ChatFragment from) {
        return from.accessToken3;
    }

    public static View getFooterView(ChatFragment from) {
        return from.footerView;
    }

    public static String getDisplayName(ChatFragment from) {
        return from.channelTitle;
    }

    public static TextView getTimerText(ChatFragment from) {
        return from.chatterCountText;
    }

    public static String getUserName(ChatFragment from) {
        return from.pendingMessage;
    }

    public static TextView getStatusLabel(ChatFragment from) {
        return from.goToChannelModeText;
    }

    public static void resetState(ChatFragment from) {
        from.resetPendingState();
    }

    public static TextView getSubtitleText(ChatFragment from) {
        return from.descriptionText;
    }

    public static ImageView getThumbnailView(ChatFragment from) {
        return from.historyButton;
    }

    public static TextView getMoreText(ChatFragment from) {
        return from.favHeaderText;
    }

    public static void promptSleepTimer(ChatFragment from) {
        from.showSleepTimerDialog();
    }

    public static ImageView getChatToggleIcon(ChatFragment from) {
        return from.logoView;
    }

    public static void reloadListener(ChatFragment from) {
        from.notifyListenerRefresh();
    }

    public static boolean isChatOpen(ChatFragment from) {
        return from.chatEnabled;
    }

    public static ImageButton getFullscreenButton(ChatFragment from) {
        return from.fullscreenButton;
    }

    public static DefaultBandwidthMeter getBandwidthMeter() {
        return bandwidthMeter;
    }

    public static RelativeLayout getControlsLayout(ChatFragment from) {
        return from.controlsLayout;
    }

    public static void updateScreenFlags(ChatFragment from) {
        from.updateKeepScreenOn();
    }

    /**
     * The host activity must implement FragmentListener. If it does not, attaching fails with a
     * ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (FragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getActivity() != null) {
            // The landscape flag is read from the activity's current resources, not from
            // newConfig.
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                landscape = true;
            } else {
                landscape = false;
            }
        }
        if (fullscreenButton != null) {
            b.c.a.e_2 host = activity;
            if (host != null) {
                // Portrait shows the enter-fullscreen icon. Every other orientation shows the exit
                // icon.
                if (host.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    fullscreenButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.exo_controls_fullscreen_enter));
                } else {
                    fullscreenButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.exo_controls_fullscreen_exit));
                }
            }
        }
        // The overlay is hidden on every configuration change.
        if (overlayLayout != null) overlayLayout.setVisibility(View.GONE);
        if (newConfig != null) {
            // The new configuration is applied only while the player container is visible.
            if (playerContainer != null && playerContainer.getVisibility() == View.VISIBLE)
                applyConfiguration(newConfig);
        }

        // Column width for the emote grid, using the same formula as setupChatList. Sizes of 18 or
        // less use 18 scaled by 2.5, larger sizes use the size doubled. For example, if dpToPixels
        // gives 36 for 18, the width is 90.
        int columnWidth = AppSettings.getInstance(activity).getEmoteSize() <= 18 ? (int) (DisplayUtils.dpToPixels(activity, 18) * 2.5) : (DisplayUtils.dpToPixels(activity, AppSettings.getInstance(activity).getEmoteSize()) * 2);
        float scaleDown = activity.getResources().getDisplayMetrics().widthPixels;
        // Columns are the screen width divided by the column width, truncated. For example, 1080 /
        // 90 gives 12, and 1000 / 90 also gives 11 rather than rounding up.
        int numColumns = (int) (scaleDown / columnWidth);

        // The bottom panel is 180 dp tall in landscape and 280 dp otherwise. For example, at
        // density 2.0 this is 360 px and 560 px.
        if (newConfig != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (bottomPanel != null)
                    bottomPanel.setLayoutParams(new LinearLayout.LayoutParams((int) (ViewGroup.LayoutParams.MATCH_PARENT), (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics()))));
            } else {
                if (bottomPanel != null)
                    bottomPanel.setLayoutParams(new LinearLayout.LayoutParams((int) (ViewGroup.LayoutParams.MATCH_PARENT), (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, getResources().getDisplayMetrics()))));
            }
        }
        if (emoteLayoutManager2 != null && emoticonAdapter != null) {
            // The span count follows the new width, so rotating the device changes the number of
            // emote columns. It is applied only once both the manager and the adapter exist.
            emoteLayoutManager2.setSpanCount(numColumns);
            emoteLayoutManager2.requestLayout();
            emoticonAdapter.notifyDataSetChanged();
        }

        // Only the adapter of the page currently shown in the pager is flushed.
        ChatMessageAdapter frag = pagerAdapter.getPageAdapter(viewPager.getCurrentItem());
        if (frag != null) {
            frag.flushPendingMessages();
            frag.flushPendingMessages();
        }
        // The ad refresh is rescheduled only when the setting is enabled.
        if (AppSettings.getInstance(activity).isAdRefreshEnabled())
            scheduleAdRefresh();
    }

    /**
     * The activity reference is cached as a MainActivity. The chat service is bound only on a
     * fresh creation, not when restoring from saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
        if (savedInstanceState == null)
            bindChatService();
    }
}
