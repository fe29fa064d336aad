package app.chat.ui;
import android.content.ComponentCallbacks2;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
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
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.GooglePlayServicesAdRenderer;
import com.mopub.nativeads.MediaViewBinder;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import concurrency.AppExecutors;

import http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;
import app.adapter.ChannelPagerAdapter;
import app.adapter.EmoteAdapter;
import app.adapter.EmoteGridAdapter;
import app.adapter.EmoteSuggestionAdapter;
import app.adapter.EmoticonGridAdapter;
import app.chat.emoticon.AppSettings;
import app.net.api.HttpRequests;
import app.scroll.FragmentListener;
import app.chat.IrcBinder;
import app.ui.theme.DisplayUtils;
import org.telnovik.R;
import org.telnovik.exoplayer.MChatTrackSelector;
import org.telnovik.gson.Chatters;
import org.telnovik.view.activity.MainActivity;
import org.telnovik.view.custom.CustomMultiAutoCompleteTextView;
import org.telnovik.view.custom.FixedGridLayoutManager;
import org.telnovik.view.custom.FixedGridLayoutManagerEmote;

public class ChatFragment extends Fragment implements ServiceConnection, ComponentCallbacks2 {
    /**
     * Static, so every instance of this fragment shares one bandwidth meter.
     */
    public static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    public final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public final String[] badgeIds = {"7", "5", "1", "2", "12", "13", "9", "11", "14", "3", "8", "4", "10", "6"};

    public ViewPager viewPager;
    public SimpleExoPlayer player;
    public MChatTrackSelector trackSelector;
    public ImageButton sendButton, emoteButton;
    public EmoticonGridAdapter emoticonAdapter;
    public RecyclerView chatList;
    public ImageView logoView, historyButton, emoteIcon, controlIcon;
    public TextView errorText, subtitleText, titleView, chatTitle, statusText, descriptionText, chatterCountText,
            emoteCountText, emoteHowToText, goToChannelText, favHeaderText;
    public LinearLayout controlsLayout, chatLayout, emotePanel;
    public FragmentListener callback;
    public PlayerView playerView;
    public View footerView;
    public CustomMultiAutoCompleteTextView chatInput;

    // Escaped HTML entities and the characters they stand for
    public final String ltEntity = "\\&lt\\;", ltChar = "\\<", gtEntity = "\\&gt\\;", gtChar = "\\>";

    public MainActivity activity;
    public ForegroundColorSpan colorSpan;
    public LinkedHashSet<String> blockedNames = new LinkedHashSet<>();
    /**
     * Matches any single one of $ & + , : ; = ? @ # |.
     */
    public final Pattern specialCharPattern = Pattern.compile("[$&+,:;=?@#|]");
    public ViewGroup playerContainer;

    public RelativeLayout inputLayout, overlayLayout, controlsContainer, loadingLayout;

    public final String[] commands = {"/help", "/color", "/timeout", "/ban", "/unban", "/slow", "/slowoff", "/subscribers", "/subscribersoff",
            "/followers", "/followersoff", "/clearAdapters", "/host", "/unhost", "/mod", "/unmod", "/me", "/ignore", "/unignore"};
    public final String[] emoticonCodes = {":(", ":)", ":/", "B)", "O_o", "<3", "R)", ":>", ":7", ";P", ":O", ":|", ":s", ":D",
            ">(", ";)", "#/", "<]", ":P"};
    // Spans for badges, cheers and highlights in chat messages
    public BackgroundColorSpan highlightSpan;
    public ImageSpan founderBadge, broadcasterBadge, adminBadge, badgeSpan, globalModBadge, modBadge,
            primeBadge, imageSpan, bitsLeader1Badge, bitsLeader2Badge, bitsLeader3Badge, bufferingIcon, emoteSpan,
            cheer100Badge, cheer1000Badge, cheer5000Badge, cheer10000Badge, cheer25000Badge, cheer50000Badge, cheer75000Badge,
            cheer100000Badge, cheer200000Badge, cheer300000Badge, chatIcon, cheer500000Badge, cheer600000Badge, cheer800000Badge,
            cheer700000Badge, cheer900000Badge, cheer1000000Badge, affiliateSubBadge, broadcasterBadge2;
    public ImageView closeIcon;
    public LinearLayout bottomPanel;
    public boolean chatVisible = false;
    public GridView emoteGrid, cheerGrid;
    public FixedGridLayoutManagerEmote emoteGridLayoutManager;
    public FixedGridLayoutManager emoteLayoutManager;
    public StyleSpan boldSpan;
    public ChannelPagerAdapter pagerAdapter;

    public LinearLayout inputBar, dividerLayout, bottomBar;
    public View dividerView;
    public final String defaultId = "0";
    public String shareUrl, channelName, lastUrl = "", pendingMessage = "", channelTitle = "", chatUrl = "";
    public boolean connected = false, isAdRequested = false;
    public boolean autoScroll = false, chatEnabled = false, isMuted = false;
    public String channelSlug, streamTitle;
    public Long lastRefreshTime, channelId;
    public View rootView;
    public RelativeLayout rootLayout, bannersContainer;
    public GridView badgeGrid;
    public ArrayAdapter<String> suggestionAdapter;
    public EmoteAdapter emoteAdapter;
    public EmoteGridAdapter badgeAdapter;
    public Pattern filterPattern;
    public AdapterHelper adapterHelper;
    public EmoteSuggestionAdapter suggestionHelper;
    public IrcBinder chatService;
    public ProgressBar progressBar;
    /**
     * Both run on the main looper. Ad retries have their own handler so clearing them never
     * removes work posted to mainHandler.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper()), adRetryHandler = new Handler(Looper.getMainLooper());
    public boolean isEmoteShown = false, fullscreen = false;
    public TextView bttvTabButton;
    public String currentChannel;
    public String streamUrl;
    public View.OnKeyListener keyListener;
    public MoPubView adView;
    public RequestParameters adRequestParameters;
    public MoPubNative mopubNative;
    public MoPubNative.MoPubNativeNetworkListener adListener;
    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Called repeatedly while a swipe is in progress, so the emote panel hides as soon as
            // dragging starts.
            getEmotePanel(ChatFragment.this).setVisibility(View.GONE);
        }

        @Override
        public void onPageSelected(final int position) {
            // Loading a channel is skipped when the adapter is empty, because there is no page at
            // any position to load.
            if (getPagerAdapter(ChatFragment.this).getCount() > 0)
                loadChannelAtIndex(ChatFragment.this, position);
            getEmotePanel(ChatFragment.this).setVisibility(View.GONE);
            resetState(ChatFragment.this);

            // The current channel is only set for the banner when the video banner is not hidden
            // in settings.
            if (getActivity() != null && !AppSettings.getInstance(getActivity()).isHideVideoBanner()) {
                setCurrentChannel(ChatFragment.this, position);
            }

            // The input field is looked up from the emote sheet on the first page selection and
            // reused on later ones.
            if (getInputField(ChatFragment.this) == null) {
                ViewGroup v = getEmoteSheet(ChatFragment.this);
                CustomMultiAutoCompleteTextView view = v.findViewById(R.id.input);
                setSearchBox(ChatFragment.this, view);
                getInputField(ChatFragment.this).setChatFragment(ChatFragment.this);
            }

            // Closes any open suggestion list from the previous page so it does not stay over the
            // new channel.
            getInputField(ChatFragment.this).dismissDropDown();

            try {
                // This runs before setChannelSelected below, so the service's selected channel is
                // still the one being left and is set to mode 1. Any failure here is ignored, for
                // example when no service is bound yet.
                getService().getChannel(getService().getChannelSelected()).setMode(1);
            } catch (Exception ignored) {
            }

            // Reads the pager's current item rather than the position argument. Errors such as an
            // empty adapter are swallowed so the rest of the handler still runs.
            try {
                int pos = getPager(ChatFragment.this).getCurrentItem();
                getPagerAdapter(ChatFragment.this).getChannelAt(pos).flushMutedWords();
                getPagerAdapter(ChatFragment.this).getChannelAt(pos).flushHighlightWords();
            } catch (Exception ignored) {
            }

            try {
                // A failure anywhere in this block skips its remaining steps without notice, but
                // the logo step after the block still runs.
                if (getPagerAdapter(ChatFragment.this).getCount() > 0 && getCurrentChannel() != null) {
                    setFilterPattern(ChatFragment.this, getCurrentChannel().nicknamePattern);

                    // Returning here ends the whole handler, so hiding the logo at the end is
                    // skipped too.
                    if (getMainActivity(ChatFragment.this) == null)
                        return;

                    HttpRequests.sendLowerCase(getCurrentChannel().getEncodedChannel(), new HttpRequests.ResponseCallback() {

                        @Override
                        public void onFailure(IOException e) {

                        }

                        @Override
                        public void onResponse(HttpResponse response) {
                            try {
                                InputStream reader = response.body().byteStream();
                                // Parsed with the fragment's Gson, which only fills fields marked
                                // @Expose.
                                Chatters chatters = getGson(ChatFragment.this).fromJson(new InputStreamReader(reader, "UTF-8"), Chatters.class);

                                if (chatters != null) {
                                    getCurrentChannel().chatters = chatters;
                                    // Posts no work once the fragment is detached; the chatters
                                    // have already been stored either way.
                                    if (isAdded()) {
                                        AppExecutors.getBackgroundExecutor().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Uses the position this page event was raised for,
                                                // not the pager's current item, which may have
                                                // changed by the time the response arrives.
                                                updateMessages(getPagerAdapter(ChatFragment.this).getChannelClamped(position));
                                            }
                                        });
                                    }
                                }
                            } catch (Exception ignored) {
                            }

                            // Kept outside the try so the response is closed even when reading or
                            // parsing fails.
                            response.close();
                        }

                    }, getMainActivity(ChatFragment.this));


                    // Runs off the main thread, with null as the second argument.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            appendMessage(getCurrentChannel().getChannel(), null);
                        }
                    });

                    // Mode 2 goes to the channel now shown. This must stay after the mode 1 step
                    // above, so the old channel is set back before the service's selection moves
                    // to this one.
                    getCurrentChannel().setMode(2);

                    if (getService() != null) {
                        getService().setChannelSelected(getCurrentChannel().getChannel());
                    }

                    if (getBadgeAdapter(ChatFragment.this) != null) {
                        getCurrentChannel().flushMutedWords();
                    }

                    if (getEmoteAdapter(ChatFragment.this) != null) {
                        getCurrentChannel().flushHighlightWords();
                    }

                    if ((getSuggestionHelper(ChatFragment.this)) != null) {
                        getSuggestionHelper(ChatFragment.this).refresh();
                    }
                }
            } catch (Exception e) {
            }

            if (getLogoImage(ChatFragment.this) != null) {
                getLogoImage(ChatFragment.this).setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ChatFragment() {
    }

    /**
     * The static accessors take the fragment explicitly and are used with ChatFragment.this from
     * the anonymous listener. Several return a field other than the one their name suggests, so
     * check the body before relying on one.
     */
    public static void refreshLayout(ChatFragment fragment) {
        fragment.refreshLayout();
    }

    public static MainActivity getMainActivity(ChatFragment fragment) {
        return fragment.activity;
    }

    public static MChatTrackSelector getTrackSelector(ChatFragment fragment) {
        return fragment.trackSelector;
    }

    private void loadBadgeSpans() {

        // Badge edge is the chat font size scaled by 1.1 and truncated before conversion to
        // pixels, e.g. font size 16 gives 17.6, then 17, which is then converted.
        int w = DisplayUtils.toPixels(activity, (int) (AppSettings.getInstance(activity).getFontSize() * 1.1));

        // Each span is built once and reused. Bounds are set again on every call, so a changed
        // font size resizes badges that already exist.
        if (founderBadge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.badge_founder);
            founderBadge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }

        founderBadge.getDrawable().setBounds(0, 0, w, w);

        if (broadcasterBadge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.badge_broadcaster);
            broadcasterBadge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }

        broadcasterBadge.getDrawable().setBounds(0, 0, w, w);

        if (adminBadge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.badge_admin);
            adminBadge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }

        adminBadge.getDrawable().setBounds(0, 0, w, w);

        if (badgeSpan == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.badge_staff);
            badgeSpan = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }

        badgeSpan.getDrawable().setBounds(0, 0, w, w);

        if (globalModBadge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.badge_global_mod);
            globalModBadge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }

        globalModBadge.getDrawable().setBounds(0, 0, w, w);

        if (modBadge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.badge_mod);
            modBadge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }

        modBadge.getDrawable().setBounds(0, 0, w, w);

        if (primeBadge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.badge_prime);
            primeBadge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }

        primeBadge.getDrawable().setBounds(0, 0, w, w);

        if (imageSpan == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.badge_turbo);
            imageSpan = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }
        imageSpan.getDrawable().setBounds(0, 0, w, w);

        if (bitsLeader1Badge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.bits_leader1);
            bitsLeader1Badge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }

        bitsLeader1Badge.getDrawable().setBounds(0, 0, w, w);

        if (bitsLeader2Badge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.bits_leader2);
            bitsLeader2Badge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }

        bitsLeader2Badge.getDrawable().setBounds(0, 0, w, w);

        if (bitsLeader3Badge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.bits_leader3);
            bitsLeader3Badge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }

        bitsLeader3Badge.getDrawable().setBounds(0, 0, w, w);

        if (bufferingIcon == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.badge_sub_gifter);
            bufferingIcon = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }

        bufferingIcon.getDrawable().setBounds(0, 0, w, w);

        if (emoteSpan == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.badge_verified);
            emoteSpan = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }

        emoteSpan.getDrawable().setBounds(0, 0, w, w);

        if (affiliateSubBadge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.badge_aff_sub);
            affiliateSubBadge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }

        affiliateSubBadge.getDrawable().setBounds(0, 0, w, w);

        if (broadcasterBadge2 == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.cheer_1);
            broadcasterBadge2 = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }

        broadcasterBadge2.getDrawable().setBounds(0, 0, w, w);

        if (cheer100Badge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.cheer_100);
            cheer100Badge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }
        cheer100Badge.getDrawable().setBounds(0, 0, w, w);

        if (cheer1000Badge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.cheer_1000);
            cheer1000Badge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }
        cheer1000Badge.getDrawable().setBounds(0, 0, w, w);

        if (cheer5000Badge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.cheer_5000);
            cheer5000Badge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }
        cheer5000Badge.getDrawable().setBounds(0, 0, w, w);

        if (cheer10000Badge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.cheer_10000);
            cheer10000Badge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }
        cheer10000Badge.getDrawable().setBounds(0, 0, w, w);

        if (cheer25000Badge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.cheer_25000);
            cheer25000Badge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }
        cheer25000Badge.getDrawable().setBounds(0, 0, w, w);

        if (cheer50000Badge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.cheer_50000);
            cheer50000Badge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }
        cheer50000Badge.getDrawable().setBounds(0, 0, w, w);

        if (cheer75000Badge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.cheer_75000);
            cheer75000Badge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }
        cheer75000Badge.getDrawable().setBounds(0, 0, w, w);

        if (cheer100000Badge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.cheer_100000);
            cheer100000Badge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }
        cheer100000Badge.getDrawable().setBounds(0, 0, w, w);

        if (cheer200000Badge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.cheer_200000);
            cheer200000Badge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }
        cheer200000Badge.getDrawable().setBounds(0, 0, w, w);

        if (cheer300000Badge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.cheer_300000);
            cheer300000Badge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }
        cheer300000Badge.getDrawable().setBounds(0, 0, w, w);

        if (chatIcon == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.cheer_400000);
            chatIcon = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }
        chatIcon.getDrawable().setBounds(0, 0, w, w);

        if (cheer500000Badge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.cheer_500000);
            cheer500000Badge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }
        cheer500000Badge.getDrawable().setBounds(0, 0, w, w);

        if (cheer600000Badge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.cheer_600000);
            cheer600000Badge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }
        cheer600000Badge.getDrawable().setBounds(0, 0, w, w);

        if (cheer700000Badge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.cheer_700000);
            cheer700000Badge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }
        cheer700000Badge.getDrawable().setBounds(0, 0, w, w);

        if (cheer800000Badge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.cheer_800000);
            cheer800000Badge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }
        cheer800000Badge.getDrawable().setBounds(0, 0, w, w);

        if (cheer900000Badge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.cheer_900000);
            cheer900000Badge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }
        cheer900000Badge.getDrawable().setBounds(0, 0, w, w);

        if (cheer1000000Badge == null) {
            Drawable imageDrawable = activity.getResources().getDrawable(R.drawable.cheer_1000000);
            cheer1000000Badge = new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE);
        }
        cheer1000000Badge.getDrawable().setBounds(0, 0, w, w);

        // Built only once. Later calls keep the existing instance.
        if (boldSpan == null) {
            boldSpan = new StyleSpan(Typeface.BOLD);
        }

        // The theme color is read only when the span is first built, so a color chosen afterwards
        // is not applied to this span.
        if (highlightSpan == null) {
            highlightSpan = new BackgroundColorSpan(AppSettings.getInstance(activity).getThemeColor());
        }
    }

    public static boolean isChatActive(ChatFragment fragment) {
        return fragment.isMuted;
    }

    private boolean isScrollLocked() {
        return isEmoteShown;
    }

    public static String getChannelName(ChatFragment fragment) {
        return fragment.streamTitle;
    }

    // Requests a native ad when the chat is visible and schedules the next request in 25 seconds
    private void scheduleAdRefresh() {

        // Parsed as isVisible() && (landscape with the player hidden || portrait). A landscape
        // screen with the player showing never requests an ad.
        if (isVisible() && ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && playerContainer.getVisibility() == View.GONE) || getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT)) {
            if (mopubNative != null)
                mopubNative.makeRequest(adRequestParameters);
        }

        // Clears every pending message on this handler, so repeated calls leave at most one
        // delayed refresh queued.
        adRetryHandler.removeCallbacksAndMessages(null);
        adRetryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // When the delay ends while the player is playing, the layout update is skipped
                // and no new refresh is queued from here.
                if (!isPlaying(ChatFragment.this)) {
                    updateLayout(ChatFragment.this);
                }
            }
        }, 25 * 1000);

    }

    public static String getUserId(ChatFragment fragment) {
        return fragment.channelSlug;
    }

    private void loadBannerAd() {

        // Uses the same visibility and orientation rule as the native ad request.
        if (isVisible() && ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && playerContainer.getVisibility() == View.GONE) || getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT)) {
            if (adView != null)
                adView.loadAd();
        }
    }

    public static Long getLastUpdateTime(ChatFragment fragment) {
        return fragment.channelId;
    }

    private void createNativeAdRenderers() {
        // Renderers are only set up when this setting is on. Otherwise mopubNative stays unset and
        // later requests are skipped by their null checks.
        if (AppSettings.getInstance(activity).isBlahOn() && activity != null) {
            mopubNative = new MoPubNative(activity, "YOUR_MOPUB_AD_UNIT_ID", adListener);
            final MoPubStaticNativeAdRenderer staticRenderer = new MoPubStaticNativeAdRenderer(
                    // Create a custom view binder with the custom layout
                    new ViewBinder.Builder(R.layout.native_mopub)
                            .iconImageId(R.id.icon_mopub)
                            // Add the title text view ID
                            .titleId(R.id.tv_title_native_mopub)
                            // Add the text text view ID
                            .textId(R.id.tv_description_native_mopub)
                            // Add the call to action text view ID
                            .callToActionId(R.id.b_cta_mopub)
                            // Add the privacy information icon image view ID
                            .privacyInformationIconImageId(R.id.provider_view_mopub)
                            .build()
            );
            final GooglePlayServicesAdRenderer googlePlayRenderer = new GooglePlayServicesAdRenderer(
                    // Create a custom MediaViewBinder using your layout
                    new MediaViewBinder.Builder(R.layout.native_mopub)
                            .iconImageId(R.id.icon_mopub)
                            // Add the title text view ID
                            .titleId(R.id.tv_title_native_mopub)
                            // Add the text text view ID
                            .textId(R.id.tv_description_native_mopub)
                            // Add the call to action text view ID
                            .callToActionId(R.id.b_cta_mopub)
                            // Add the privacy information icon image view ID
                            .privacyInformationIconImageId(R.id.provider_view_mopub)
                            .build()
            );
            final FacebookAdRenderer facebookRenderer = new FacebookAdRenderer(
                    // Create a custom FacebookViewBinder using your layout
                    new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.native_facebook)
                            // Add the text text view ID
                            .textId(R.id.tv_description_native_mopub)
                            // Add the media view ID
                            .mediaViewId(R.id.icon_mopub)
                            // Add the privacy information icon image view ID
                            .adChoicesRelativeLayoutId(R.id.provider_view_mopub)
                            // Add the advertiser name text view ID
                            .advertiserNameId(R.id.tv_title_native_mopub)
                            .callToActionId(R.id.b_cta_mopub)
                            .build()
            );

            // Registering the ad renderer
            mopubNative.registerAdRenderer(googlePlayRenderer);
            // The three renderers are registered in this order on the same MoPubNative instance.
            mopubNative.registerAdRenderer(facebookRenderer);
            mopubNative.registerAdRenderer(staticRenderer);
        }
    }

    public static FragmentListener getStreamManager(ChatFragment fragment) {
        return fragment.callback;
    }

    private void syncChannelSubscriptions() {
        // A set, so a channel open on two pages is stored once and page order is not kept.
        Set<String> channels = new HashSet<>();

        for (ChannelPagerAdapter.ChannelPage channelPage : pagerAdapter.getPages()) {
            channels.add(channelPage.channel.getChannel());
        }

        // The saved set replaces whatever was stored before, and only after that is the scroll
        // reset.
        AppSettings.getInstance(getActivity()).setOpenedChannels(channels);
        callback.resetScroll();
    }

}
