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
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import org.telnovik.gson.Chatters;
import org.telnovik.view.activity.MainActivity;
import org.telnovik.view.custom.CustomMultiAutoCompleteTextView;
import org.telnovik.view.custom.FixedGridLayoutManagerEmote;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import app.adapter.ChatMessageAdapter;
import app.chat.emoticon.ChatBuffer;
import app.prefs.PreferencesWrapper;
import app.ui.theme.NetworkUtils;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import java.util.EnumSet;
import org.telnovik.exoplayer.MChatTrackSelectionView;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.os.IBinder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import executor.AppExecutors;
import lib.ui.toast.MessageToast;
import okhttp3.Response;
import org.apache.commons.lang3.StringUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import org.telnovik.services.TwitchIRCService;
import android.content.Intent;
import android.os.Build;
import com.google.android.exoplayer2.Player;
import app.ui.theme.ThemeUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import java.net.URLEncoder;
import java.util.HashMap;
import app.core.hls.PlaylistParser;
import org.json.JSONException;
import org.json.JSONObject;
import android.graphics.Color;
import android.widget.Toast;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import android.telephony.TelephonyManager;
import com.google.gson.stream.JsonReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import app.chat.emoticon.AuthData;
import app.net.api.HttpRequests.ResponseCallback;
import org.telnovik.gson.UserID;
import org.json.JSONArray;
import org.telnovik.gson.BitsActions;
import app.ui.theme.SpaceTokenizer;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import androidx.appcompat.widget.PopupMenu;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.widget.EditText;
import android.widget.FrameLayout;
import java.lang.reflect.Field;
import app.ui.theme.ChannelKeys;

/**
 * Fragment holding the chat, player, emote panels and ads. Its static accessors let other classes
 * read fields and call private methods through an instance.
 */
public class ChatFragment extends Fragment implements ServiceConnection, ComponentCallbacks2 {
    /**
     * Static, so every instance of this fragment shares one bandwidth meter.
     */
    public static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    public final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public final String[] badgeIds = {"7", "5", "1", "2", "12", "13", "9", "11", "14", "3", "8", "4", "10", "6"};

    public ViewPager viewPager;
    public SimpleExoPlayer player;
    public DefaultTrackSelector trackSelector;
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

            // The input field is looked up from the root view on the first page selection and
            // reused on later ones.
            if (getInputField(ChatFragment.this) == null) {
                ViewGroup v = (ViewGroup) getRootView(ChatFragment.this);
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
                getPagerAdapter(ChatFragment.this).getChannel(pos).flushMutedWords();
                getPagerAdapter(ChatFragment.this).getChannel(pos).flushHighlightWords();
            } catch (Exception ignored) {
            }

            try {
                // A failure anywhere in this block skips its remaining steps without notice, but
                // the logo step after the block still runs.
                if (getPagerAdapter(ChatFragment.this).getCount() > 0 && getCurrentChannel() != null) {
                    setFilterPattern(ChatFragment.this, getCurrentChannel().cheerPattern);

                    // Returning here ends the whole handler, so hiding the scroll button at the end is
                    // skipped too.
                    if (getMainActivity(ChatFragment.this) == null)
                        return;

                    HttpRequests.sendLowerCase(getCurrentChannel().getEncodedChannel(), new HttpRequests.ResponseCallback() {

                        @Override
                        public void onFailure(IOException e) {

                        }

                        @Override
                        public void onResponse(Response response) {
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
                                                updateAutoComplete(getPagerAdapter(ChatFragment.this).getChannelClamped(position));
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

            if (getScrollButton(ChatFragment.this) != null) {
                getScrollButton(ChatFragment.this).setVisibility(View.GONE);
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
        fragment.launchStream();
    }

    public static MainActivity getMainActivity(ChatFragment fragment) {
        return fragment.activity;
    }

    public static DefaultTrackSelector getTrackSelector(ChatFragment fragment) {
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
    public LinearLayout bottomPanel2;
    public String pendingInput;
    public ImageButton fullscreenButton;
    public LinearLayout bottomBar2;
    public RecyclerView emoteRecyclerView;
    public EmoteSuggestionAdapter emoteSuggestionAdapter;
    public TextView helpText;
    public TextView goToChannelModeText;
    public Long timestamp;
    public String channelId2;
    public ProgressBar loadingBar;
    public FixedGridLayoutManagerEmote emoteLayoutManager2;
    public TextView uptimeText;
    public final String[] emoticons = { ":(", ":)", ":/", "B)", "O_o", "<3", "R)", ":>", ":7", ";P", ":O", ":|", ":s", ":D", ">(", ";)", "#/", "<]", ":P" };
    /**
     * The last sent messages in insertion order, without duplicates (the history button reads it).
     */
    public LinkedHashSet<String> uniqueUsers = new LinkedHashSet<>();
    public boolean landscape;
    public String accessToken3;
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
                if (adapterHolder == null) {
                    adapterHolder = new EmoticonGridAdapter(activity, getCurrentChannel().users, getCurrentChannel().pendingUsers, chatInput, emoticons, chatLoader);
                    adapterHolder.setShowHeaders(false);
                }
                chatList.setHasFixedSize(true);
                // Keeps up to 100 off-screen emote views ready for reuse.
                chatList.setItemViewCacheSize(100);
                // A 5 dp bottom padding converted to pixels. For example, at density 3.0 this is
                // 15 px.
                final int defaultPadding = (int) (5 * activity.getResources().getDisplayMetrics().density);
                chatList.setPadding(0, 0, 0, defaultPadding);
                // Item width for the emote grid, using the same formula as onConfigurationChanged
                // so both keep matching columns. Sizes of 18 or less are treated as 18 and
                // multiplied by 2.5. For example, 36 px for 18 gives 90, while a size whose pixel
                // value is 48 gives 96.
                int emoteSize = AppSettings.getInstance(activity).getEmoteSize() <= 18 ? (int) (DisplayUtils.dpToPixels(activity, 18) * 2.5) : (DisplayUtils.dpToPixels(activity, AppSettings.getInstance(activity).getEmoteSize()) * 2);
                int deviceWidth = activity.getResources().getDisplayMetrics().widthPixels;
                if (emoteLayoutManager == null)
                    emoteLayoutManager = new FixedGridLayoutManagerEmote(activity, (int) (emoteSize));
                // The width is set on every call, even when the manager is reused, so a changed
                // emote size takes effect without creating a new manager.
                emoteLayoutManager.setItemWidth(emoteSize);
                // The layout manager and adapter are attached only once. Later calls just resize
                // and refresh the existing grid.
                if (chatList.getLayoutManager() == null) {
                    chatList.setLayoutManager(emoteLayoutManager);
                    adapterHolder.attachLayoutManager(emoteLayoutManager);
                }
                if (chatList.getAdapter() == null) {
                    chatList.setAdapter(adapterHolder);
                    chatLoader.setTwitchSource(adapterHolder);
                }
                // The loading layout is shown while the grid is prepared and hidden again before
                // the data refresh and reveal.
                loadingLayout.setVisibility(View.GONE);
                adapterHolder.notifyDataSetChanged();
                chatList.setVisibility(View.VISIBLE);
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
            if (!((AppCompatActivity) getActivity()).getSupportActionBar().isShowing())
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        } catch (Exception e) {
        }
    }

    public static void requestBannerAd(ChatFragment from) {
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
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(getActivity().getString(R.string.sleep_timer)).setView(sView)
                        .setCancelable(true)
                        .setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int hours = mPicker.getValue();
                                prfe.edit().putInt("sleepHour", hours).apply();
                                getStreamManager(ChatFragment.this).onSleepTimerChanged();
                            }
                        })
                        .show();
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
        this.callback.onRefresh();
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

    public static View getRootView(ChatFragment from) {
        return from.rootView;
    }

    public static LinkedHashSet<String> getUniqueUsers(ChatFragment from) {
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

    public static TextView getEmptyFavoritesView(ChatFragment from) {
        return from.emoteHowToText;
    }

    public static EmoteGridAdapter getBadgeAdapter(ChatFragment from) {
        return from.badgeAdapter;
    }

    public static LinearLayout getBottomPanel(ChatFragment from) {
        return from.bottomBar2;
    }

    public static EmoteAdapter getEmoteAdapter(ChatFragment from) {
        return from.channelInfo;
    }

    public static GridView getCheerGridView(ChatFragment from) {
        return from.cheerGrid;
    }

    public static EmoteSuggestionAdapter getSuggestionHelper(ChatFragment from) {
        return from.chatLoader;
    }

    public static TextView getChatTitle(ChatFragment from) {
        return from.chatTitle;
    }

    public static ImageView getScrollButton(ChatFragment from) {
        return from.closeIcon;
    }

    public static TextView getStreamTitle(ChatFragment from) {
        return from.bttvTabButton;
    }

    public static boolean isPlaying(ChatFragment from) {
        return from.chatVisible;
    }

    public static TextView getUptimeText(ChatFragment from) {
        return from.subtitleText;
    }

    public static void updateLayout(ChatFragment from) {
        from.scheduleAdRefresh();
    }

    public static TextView getErrorText(ChatFragment from) {
        return from.errorText;
    }

    public static void refreshOverlay(ChatFragment from) {
        from.createNativeAdRenderers();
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
        return from.goToChannelText;
    }

    public static void resetState(ChatFragment from) {
        from.resetPendingState();
    }

    public static TextView getSubtitleText(ChatFragment from) {
        return from.descriptionText;
    }

    public static ImageView getHistoryButton(ChatFragment from) {
        return from.historyButton;
    }

    public static TextView getMoreText(ChatFragment from) {
        return from.favHeaderText;
    }

    public static void promptSleepTimer(ChatFragment from) {
        from.showSleepTimerDialog();
    }

    public static ImageView getLogoView(ChatFragment from) {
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
        return from.controlsLayout2;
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
            callback = (FragmentListener) activity;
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
            AppCompatActivity host = activity;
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
        if (emoteLayoutManager != null && adapterHolder != null) {
            // The span count follows the new width, so rotating the device changes the number of
            // emote columns. It is applied only once both the manager and the adapter exist.
            emoteLayoutManager.setSpanCount(numColumns);
            emoteLayoutManager.requestLayout();
            adapterHolder.notifyDataSetChanged();
        }

        // Only the adapter of the page currently shown in the pager is flushed.
        ChatMessageAdapter frag = pagerAdapter.getPageAdapter(viewPager.getCurrentItem());
        if (frag != null) {
            frag.flushPendingMessages();
            frag.flushPendingMessages();
        }
        // The ad refresh is rescheduled only when the setting is enabled.
        if (AppSettings.getInstance(activity).isBlahOn())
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
    public RelativeLayout mainContent;
    public ImageButton sendButton2;
    public TextView infoText;
    public RelativeLayout controlsLayout2;

    /**
     * Builds the views once, recomputes chatVisible, calls ensurePlaying and applies any channel
     * arguments.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // chatVisible is recomputed on every call from the current orientation: true in landscape,
        // false otherwise. With no activity it keeps its previous value.
        if (getActivity() != null) {
            if (getActivity().getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE) {
                chatVisible = true;
            } else {
                chatVisible = false;
            }
        }

        // The whole view tree is built only on the first call and kept in rootView. Later calls
        // return the same views, so listeners, the pager adapter and ad objects are set up once.
        // Work that must run on every call, such as ensurePlaying and the argument handling, comes
        // after this block.
        if (rootView == null) {
            // Inflate the layout for this fragment

            if (inflater != null) {

                // attachToRoot is false because the fragment manager adds the returned view to the
                // container.
                rootView = inflater.inflate(R.layout.chat_fragment, container, false);
            } else {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }


            chatInput = (CustomMultiAutoCompleteTextView) rootView.findViewById(R.id.input);
            chatList = (RecyclerView) rootView.findViewById(R.id.twitch_emoticons_section_recycler);
            chatInput.setChatFragment(ChatFragment.this);
            keyListener = new View.OnKeyListener()

            {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Only key-down events are acted on. Key-up returns false, so each press
                    // triggers a single send or action.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    } else if (keyCode == KeyEvent.KEYCODE_TAB) {
                        try {
                            getInputField(ChatFragment.this).showDropDown();
                        } catch (Exception e) {
                            // ignore
                        }
                    }

                    // 19 and 92 are KeyEvent.KEYCODE_DPAD_UP and KEYCODE_PAGE_UP. Tab and these
                    // keys are not consumed, so the event still reaches the view's default
                    // handling.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                        if (getHistoryButton(ChatFragment.this) != null) {
                            getHistoryButton(ChatFragment.this).callOnClick();
                        }
                    }

                    // Enter sends the current text, then clears the field. Returning true consumes
                    // the key, so no newline is inserted into the input.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        ChatFragment.this.sendMessage(getInputField(ChatFragment.this).getText().toString(), false);
                        TextKeyListener.clear(getInputField(ChatFragment.this).getText());

                        // The soft keyboard is hidden after sending only when the keyboard setting
                        // is on.
                        if (AppSettings.getInstance(ChatFragment.this.getActivity()).isKeyboard()) {
                            InputMethodManager inputManager = (InputMethodManager) ChatFragment.this.getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputManager != null) {
                                inputManager.hideSoftInputFromWindow(
                                        getInputField(ChatFragment.this).getWindowToken(),
                                        0); // hide
                            }
                        }

                        return true;
                    } else {
                        return false;
                    }
                }
            };


            rootLayout = (RelativeLayout) rootView.findViewById(R.id.main_content);
            chatLayout = (LinearLayout) rootView.findViewById(R.id.conversations_root);
            playerView = (PlayerView) rootView.findViewById(R.id.video_view2);
            controlsLayout = (LinearLayout) playerView.findViewById(R.id.exo_seek_bar);
            ImageButton sleepTimerButton = (ImageButton) playerView.findViewById(R.id.sleep_timer_video);
            sleepTimerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    promptSleepTimer(ChatFragment.this);
                }
            });

            ImageButton reloadButton = (ImageButton) playerView.findViewById(R.id.pop_out_video);
            reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reloadListener(ChatFragment.this);
                }

            });
            fullscreenButton = sendButton2 = (ImageButton) playerView.findViewById(R.id.full_screen_button);
            sendButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppExecutors.executor().execute(new Runnable() {
                        @Override
                        public void run() {

                            if (ChatFragment.this.getMainActivity(ChatFragment.this) == null
                                    || !isAdded()) {
                                return;
                            }

                            // Toggle between landscape full screen and portrait
                            if (getMainActivity(ChatFragment.this).getResources().getConfiguration().orientation
                                    == Configuration.ORIENTATION_PORTRAIT) {
                                getMainActivity(ChatFragment.this).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                                if (AppSettings.getInstance(getMainActivity(ChatFragment.this)).isChatWithVideo()) {
                                    // Resize modes are ExoPlayer's AspectRatioFrameLayout values:
                                    // 0 is fit, 3 is fill and 4 is zoom. With chat shown beside
                                    // the video, fit is used whatever ratio is chosen.
                                    getPlayerView(ChatFragment.this).setResizeMode(0);
                                } else {
                                    String ratio =
                                            AppSettings.getInstance(ChatFragment.this.getActivity()).getVideoRatio();
                                    // The ratio setting is matched case-insensitively. "crop" maps
                                    // to zoom, and any value other than "fit" or "crop" falls back
                                    // to fill.
                                    if (ratio.equalsIgnoreCase("fit")) {
                                        getPlayerView(ChatFragment.this).setResizeMode(0);
                                    } else if (ratio.equalsIgnoreCase("crop")) {
                                        getPlayerView(ChatFragment.this).setResizeMode(4);
                                    } else {
                                        getPlayerView(ChatFragment.this).setResizeMode(3);
                                    }
                                }

                                if (getActivity() != null) {
                                    getFullscreenButton(ChatFragment.this)
                                            .setImageDrawable(ChatFragment.this.getActivity()
                                                    .getResources()
                                                    .getDrawable(R.drawable.exo_controls_fullscreen_exit));
                                }


                                // In landscape with this setting on, the controls layout is
                                // hidden.
                                if (AppSettings.getInstance(ChatFragment.this.getActivity()).isBlahOn()) {
                                    getControlsLayout(ChatFragment.this).setVisibility(View.GONE);
                                }
                            } else {
                                // Portrait is forced first so the screen leaves landscape at once.
                                // The request is then set to the user setting, so rotation is no
                                // longer locked to portrait.
                                getMainActivity(ChatFragment.this).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                getMainActivity(ChatFragment.this).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                // Leaving full screen always returns to fit, whatever mode was
                                // picked on entry.
                                getPlayerView(ChatFragment.this).setResizeMode(0);

                                if (getActivity() != null) {
                                    getFullscreenButton(ChatFragment.this)
                                            .setImageDrawable(ChatFragment.this.getActivity()
                                                    .getResources()
                                                    .getDrawable(R.drawable.exo_controls_fullscreen_enter));
                                }


                                if (AppSettings.getInstance(ChatFragment.this.getActivity()).isBlahOn()) {
                                    updateLayout(ChatFragment.this);
                                }
                            }
                        }
                    });
                }
            });


            ImageButton audioonlyButton = (ImageButton) playerView.findViewById(R.id.audio_only_video);
            audioonlyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AppExecutors.executor().execute(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout(ChatFragment.this);
                        }
                    });

                }
            });

            ImageButton muteButton = (ImageButton) playerView.findViewById(R.id.mute_video);

            muteButton.setOnClickListener(new VolumeClickListener(this, muteButton));
            ImageButton qualityButton = (ImageButton) playerView.findViewById(R.id.quality_video);
            qualityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getCurrentMappedTrackInfo is null until tracks have been selected. Any
                    // exception here, including that one, is swallowed and the button does
                    // nothing.
                    try {
                        MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                                getTrackSelector(ChatFragment.this).getCurrentMappedTrackInfo();
                        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
                            if (trackGroups.length != 0) {
                                // Renderer type 2 is ExoPlayer's C.TRACK_TYPE_VIDEO. A quality
                                // dialog opens only for video renderers that have at least one
                                // track group.
                                if (getPlayer(ChatFragment.this).getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                                    ScrollView scrollView = new ScrollView(getActivity());
                                    MChatTrackSelectionView trackSelectionView = new MChatTrackSelectionView(getActivity());
                                    scrollView.addView(trackSelectionView);
                                    // Adaptive selection is off so the user pins one fixed quality
                                    // rather than a range.
                                    trackSelectionView.setAllowAdaptiveSelections(false);
                                    trackSelectionView.init(getTrackSelector(ChatFragment.this), i,
                                            getActivity());

                                    AlertDialog dialog =
                                            new AlertDialog.Builder(getActivity()).setTitle(
                                                    getActivity().getString(R.string.choose_quality)).setView(
                                                    scrollView).setCancelable(true).create();

                                    trackSelectionView.setMaterialDialog(dialog);

                                    dialog.show();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            });
            ImageButton viewerCountButton =
                    (ImageButton) playerView.findViewById(R.id.viewer_number_video);
            viewerCountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // With chat inactive, the live-info string gets four arguments. Otherwise the
                    // previous-video string gets three, with the last update time as text.
                    // Argument order must match the placeholders in each string resource.
                    String text = (!isChatActive(ChatFragment.this)) ? ChatFragment.this.getActivity()
                            .getResources()
                            .getString(R.string.live_video_info, getUserName(ChatFragment.this), getAccessToken(ChatFragment.this),
                                    getDisplayName(ChatFragment.this), getChatUrl(ChatFragment.this)) : ChatFragment.this.getActivity()
                            .getResources()
                            .getString(R.string.previous_video_info, getChannelName(ChatFragment.this), getUserId(ChatFragment.this),
                                    String.valueOf(getLastUpdateTime(ChatFragment.this)));

                    if (getActivity() != null) {
                        new AlertDialog.Builder(getActivity()).setTitle(
                                getActivity().getString(R.string.stream_info))
                                .setMessage(text)
                                .setCancelable(true)
                                .setPositiveButton(getActivity().getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                            }
                                        })
                                .show();
                    }
                }
            });

            ImageButton moreButton = (ImageButton) playerView.findViewById(R.id.exo_more);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The static flag is set before the action is dispatched, so anything reading
                    // it during onAction sees true.
                    MainActivity.showVideosOnly = true;
                    ChatFragment.getStreamManager(ChatFragment.this).onAction("video_more", null);
                }
            });

            // Ad views, listeners and renderers are created only while this setting is on.
            // Otherwise adView, controlsLayout2, adRequestParameters, adListener, mopubNative and
            // adapterHelper stay null, so code using them needs the same check.
            if (AppSettings.getInstance(activity).isBlahOn()) {
                adView = (MoPubView) rootView.findViewById(R.id.mopubBannerView);
                adView.setAdUnitId("YOUR_MOPUB_BANNER_AD_UNIT_ID");
                // Autorefresh is off, so a new banner loads only when one is requested.
                adView.setAutorefreshEnabled(false);
                adView.setBannerAdListener(new MoPubView.BannerAdListener() {
                    @Override public void onBannerLoaded(MoPubView banner) {
                        getControlsLayout(ChatFragment.this).setVisibility(View.GONE);
                        getAdView2(ChatFragment.this).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                        // On failure both the banner and the controls layout are hidden, so
                        // nothing ad-related stays on screen.
                        getAdView2(ChatFragment.this).setVisibility(View.GONE);
                        getControlsLayout(ChatFragment.this).setVisibility(View.GONE);
                    }

                    @Override public void onBannerClicked(MoPubView banner) {
                    }

                    @Override public void onBannerExpanded(MoPubView banner) {
                    }

                    @Override public void onBannerCollapsed(MoPubView banner) {
                    }
                });

                controlsLayout2 = (RelativeLayout) rootView.findViewById(R.id.mopubHolder);
                EnumSet<RequestParameters.NativeAdAsset> assets = EnumSet.of(
                        RequestParameters.NativeAdAsset.TITLE,
                        RequestParameters.NativeAdAsset.TEXT,
                        RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                        RequestParameters.NativeAdAsset.ICON_IMAGE,
                        RequestParameters.NativeAdAsset.STAR_RATING);
                adRequestParameters = new RequestParameters.Builder()
                        .desiredAssets(assets)
                        .build();

                adListener = new MoPubNative.MoPubNativeNetworkListener() {
                    @Override
                    public void onNativeLoad(final NativeAd nativeAd) {
                        getAdView2(ChatFragment.this).setVisibility(View.GONE);
                        final View adView = ChatFragment.getAdapterHelper(ChatFragment.this).getAdView(null, ChatFragment.getToolbarLayout(ChatFragment.this), nativeAd,
                                new ViewBinder.Builder(0).build());
                        // Old children are removed first so the holder shows exactly one native
                        // ad.
                        getControlsLayout(ChatFragment.this).removeAllViews();
                        getControlsLayout(ChatFragment.this).addView(adView);

                        getControlsLayout(ChatFragment.this).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNativeFail(NativeErrorCode errorCode) {
                        // A failed native load falls back to requestBannerAd.
                        requestBannerAd(ChatFragment.this);
                    }
                };

                mopubNative = new MoPubNative(getActivity(),
                        "YOUR_MOPUB_NATIVE_AD_UNIT_ID", adListener);

                // All three renderers bind the same view ids, so each ad format fills the same
                // slots. The Facebook one uses its own layout and puts its media view in the icon
                // slot.
                final MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer =
                        new MoPubStaticNativeAdRenderer(
                                new ViewBinder.Builder(R.layout.native_mopub)
                                        .iconImageId(R.id.icon_mopub)
                                        .titleId(R.id.tv_title_native_mopub)
                                        .textId(R.id.tv_description_native_mopub)
                                        .callToActionId(R.id.b_cta_mopub)
                                        .privacyInformationIconImageId(R.id.provider_view_mopub)
                                        .build());

                // Set up a native ad renderer for the Google Mobile Ads Native ad format.
                final GooglePlayServicesAdRenderer googlePlayServicesAdRenderer =
                        new GooglePlayServicesAdRenderer(
                                new MediaViewBinder.Builder(R.layout.native_mopub)
                                        .iconImageId(R.id.icon_mopub)
                                        .titleId(R.id.tv_title_native_mopub)
                                        .textId(R.id.tv_description_native_mopub)
                                        .callToActionId(R.id.b_cta_mopub)
                                        .privacyInformationIconImageId(R.id.provider_view_mopub)
                                        .build());

                // Set up a native ad renderer for the Facebook Audience Network ad format.
                final FacebookAdRenderer facebookAdRenderer =
                        new FacebookAdRenderer(
                                new FacebookAdRenderer.FacebookViewBinder.Builder(
                                        R.layout.native_facebook)
                                        .textId(R.id.tv_description_native_mopub)
                                        .mediaViewId(R.id.icon_mopub)
                                        .adChoicesRelativeLayoutId(R.id.provider_view_mopub)
                                        .advertiserNameId(R.id.tv_title_native_mopub)
                                        .callToActionId(R.id.b_cta_mopub)
                                        .build());

                mopubNative.registerAdRenderer(googlePlayServicesAdRenderer);
                mopubNative.registerAdRenderer(facebookAdRenderer);
                mopubNative.registerAdRenderer(moPubStaticNativeAdRenderer);
                adapterHelper = new AdapterHelper(getActivity(), 0, 3);
            }

            bottomBar2 = (LinearLayout) rootView.findViewById(R.id.emoticonsLayout);
            tutorialOverlay = overlayLayout = (RelativeLayout) rootView.findViewById(R.id.landscape_video_tutorial);
            emoteCountText = (TextView) rootView.findViewById(R.id.tutorial_dont_show);
            dividerLayout = (LinearLayout) rootView.findViewById(R.id.divider_layout);
            controlIcon = (ImageView) rootView.findViewById(R.id.divider_layout_image);
            dividerView = rootView.findViewById(R.id.divider_layout_view);
            footerView = rootView.findViewById(R.id.divider_layout_view2);



            // The black icon is used only in the light theme. In dark or black themes the layout's
            // own icon stays.
            if (!MainActivity.amoledTheme &&
                    !AppSettings.getInstance(activity).isUseDarkTheme()) {
                controlIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.baseline_more_vert_black_36));
            }

            dividerLayout.setVisibility(View.GONE);
            closeIcon = (ImageView) rootView.findViewById(R.id.scrollbutton);
            final Drawable drawable = getActivity().getResources().getDrawable(R.drawable.scroll_to_bottom_button);
            if (drawable != null) {
                // The scroll button is tinted with the theme colour, or with the dark-theme text
                // colour under black theme.
                if (!MainActivity.amoledTheme) {
                    drawable.setColorFilter(AppSettings.getInstance(getActivity()).getThemeColor(), PorterDuff.Mode.SRC_ATOP);
                } else {
                    drawable.setColorFilter(getResources().getColor(R.color.dark_theme_text_color), PorterDuff.Mode.SRC_ATOP);
                }
            }

            closeIcon.setImageDrawable(drawable);
            viewPager = (ViewPager) rootView.findViewById(R.id.pager);
            bottomBar = (LinearLayout) rootView.findViewById(R.id.live_video_banner);
            logoView = (ImageView) rootView.findViewById(R.id.logo);
            ImageView play = (ImageView) rootView.findViewById(R.id.play);
            ImageView dismiss = (ImageView) rootView.findViewById(R.id.dismiss);
            chatterCountText = (TextView) rootView.findViewById(R.id.tv_title);
            descriptionText = (TextView) rootView.findViewById(R.id.tv_description);
            favHeaderText = (TextView) rootView.findViewById(R.id.tv_viewers);
            goToChannelText = (TextView) rootView.findViewById(R.id.go_to_channel);

            dismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A view animation only moves what is drawn, not the view itself, so the panel
                    // is set to GONE when it ends. Without that it would reappear in place. The
                    // slide covers the panel's full height, for example 120 px upward over 250 ms.
                    TranslateAnimation animate = new TranslateAnimation(
                            0,
                            0,
                            0,
                            -getEmotePanel(ChatFragment.this).getHeight());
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

                    getEmotePanel(ChatFragment.this).startAnimation(animate);
                }
            });
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChatBuffer channel = getCurrentChannel();
                    if (channel != null) {


                        // While refreshing, the pending input is played instead of the current
                        // channel. Both paths require a current channel, and every '#' is removed
                        // from the name before playback.
                        if (!isPendingInputSet(ChatFragment.this)) {
                            if (channel.getEncodedChannel() != null) {
                                openStream(true, getCurrentChannel().getEncodedChannel().replace("#", ""), null, null, null, null, null);
                            }
                        } else if (getPendingInput(ChatFragment.this) != null) {
                            openStream(true, getPendingInput(ChatFragment.this).replace("#", ""), null, null, null, null, null);
                        }

                        // The panel is hidden even if no video was started.
                        getEmotePanel(ChatFragment.this).setVisibility(View.GONE);
                        // The player is paused only when both settings allow it and the video is
                        // showing.
                        if (AppSettings.getInstance(getMainActivity(ChatFragment.this)).isBlahOn() &&
                                MainActivity.pausePlayerOnPlay) {
                            if (getMainActivity(ChatFragment.this).isVideoShowing()
                                    && getPlayer(ChatFragment.this) != null) {
                                getPlayer(ChatFragment.this).setPlayWhenReady(false);
                            }
                        }
                    }
                }
            });

            bannersContainer = (RelativeLayout) rootView.findViewById(R.id.banners_main_container);

            // The adapter and page listener are attached only while the pager has no adapter, so
            // the listener is not registered twice. An existing pagerAdapter is reused.
            if (viewPager.getAdapter() == null) {
                if (pagerAdapter == null) {
                    pagerAdapter = new ChannelPagerAdapter(this, activity);
                }
                viewPager.setAdapter(pagerAdapter);
                viewPager.addOnPageChangeListener(pageChangeListener);
            }

            playerContainer = (ViewGroup) rootView.findViewById(R.id.video_container);
            playerContainer.setVisibility(View.GONE);
            loadingBar = (ProgressBar) rootView.findViewById(R.id.video_view_progress);
            setupEmoteViews(rootView);

            if (AppSettings.getInstance(getActivity()).isUseDarkTheme()) {
                chatLayout.setBackgroundColor(
                        getActivity().getResources().getColor(R.color.dark_theme_background_color));
                chatInput.setTextColor(getActivity().getResources().getColor(R.color.dark_theme_text_color));
                bottomBar2.setBackgroundColor(
                        getActivity().getResources().getColor(R.color.dark_theme_background_color));
            } else {
                chatLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
                chatInput.setTextColor(getActivity().getResources().getColor(R.color.light_theme_text_color));
                bottomBar2.setBackgroundColor(
                        getActivity().getResources().getColor(R.color.white));
            }
            // Black theme is applied after the dark/light choice and overrides it, so this block
            // must stay last.
            if (MainActivity.amoledTheme) {
                chatLayout.setBackgroundColor(
                        getActivity().getResources().getColor(R.color.mchat_black));
                chatInput.setTextColor(getActivity().getResources().getColor(R.color.dark_theme_text_color));
                bottomBar2.setBackgroundColor(
                        getActivity().getResources().getColor(R.color.mchat_black));
            }

            loadBadgeSpans();
        }
        // Runs on every call, including when the cached rootView is returned.
        ensurePlaying();




        if (getArguments() != null) {
            if (getArguments().getBoolean("shouldJoinFirstChannel")) {
                ChatFragment.this.setCurrentChannel(getArguments().getString("firstChannel"));
            }

            // When both flags are set, the new channel is applied after the first one and wins.
            // Only the new channel is also opened.
            if (getArguments().getBoolean("shouldJoinNewChannel")) {
                ChatFragment.this.setCurrentChannel(getArguments().getString("newChannel"));
                ChatFragment.this.openChannel(getArguments().getString("newChannel"));
            }

            // Arguments are cleared after use because rootView is reused. Otherwise a later
            // onCreateView would join or open the same channel again.
            getArguments().clear();
        }

        return rootView;
    }
    public ImageView rstvHeaderImage;
    public ImageView historyBtn;
    public String pendingTab;
    public ImageButton sendBtn;
    public TextView hostingHeaderText;
    public LinearLayout chatbox;
    public MoPubNative moPubNative;
    public ImageSpan cheer1000Span;
    public ImageSpan cheer5000Span;
    public Long videoTime;
    public ImageSpan cheer10000Span;
    public ImageSpan cheer25000Span;
    public ImageSpan cheer50000Span;
    public ImageSpan cheer75000Span;
    public ImageSpan cheer100000Span;
    public TextView followInfoText;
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
    public boolean refreshing;
    public String title;
    public String channelLogo;
    public String name;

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
            if (AppSettings.getInstance(getActivity()).isBlahOn())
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
        if (AppSettings.getInstance(getActivity()).isBlahOn())
            scheduleAdRefresh();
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
                hideActionBar();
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
        setSystemUiHidden(false);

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
                            AppSettings.getInstance(activity).getChatLimit());
                chatService.getService().addChannel(channel);
                pagerAdapter.addChannel(channel);
                joinChannel(currentChannel, channel);

                if (chatService != null &&
                        chatService.getService() != null) {
                    // The IRC join is sent only once the service has a connection.
                    if (chatService.getService().getConnection() != null)
                        chatService.getService().getConnection().joinChannel(currentChannel);
                }
            }
            else {

                // The tab change is posted so the pager has handled the adapter changes before the
                // item is selected.
                viewPager.post(() -> {

                    // The tab of the current channel, which the service already holds.
                    getPager(ChatFragment.this).setCurrentItem( //auto select channel tab
                            getPagerAdapter(ChatFragment.this).indexOfChannel(currentChannel));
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
                            .sendRawCommand(getCurrentChannel().getChannel(), null, true, false, false);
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
            synchronized (channel) { // as below: no line is cleared unread
            ArrayList reversed = new ArrayList<>(channel.messages);
            if (reversed.size() > 0) Collections.reverse(reversed);

            adapter.addMessages(reversed);
            channel.clearMessages();
            }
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
                            synchronized (ch) { // a line the chat thread adds meanwhile waits; none is cleared unread
                            ArrayList msges =
                                    new ArrayList<>(ch.messages);
                            if (msges.size() > 0) Collections.reverse(msges);

                            chatAdapter.addMessages(msges);

                            ch.clearMessages();
                            }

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
                        public void onResponse(Response response) {
                            InputStream input;
                            try {
                                input = response.body().byteStream();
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
        goToChannelText.setVisibility(GONE);

        statusText.setVisibility(GONE);

        //pause chat while stopped
        if (AppSettings.getInstance(getActivity()).isPauseChat()) {
            if (getService() != null && getService().getConnection() != null) {
                getService().getConnection()
                        .sendRawCommand(getCurrentChannel().getChannel(), null, false, true, false);
                sendMessage(getResources().getString(org.telnovik.R.string.chat_paused), true);
                // This flag tells onStart to undo the pause. Without it the channel would stay
                // paused after returning.
                isAdRequested = true;
            }
        }

        // chatVisible is true after onStop and false after onStart.
        chatVisible = true;

        bottomPanel2.setVisibility(GONE);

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
                                Glide.get(getMainActivity(ChatFragment.this)).clearMemory();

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
                                Glide.get(getMainActivity(ChatFragment.this)).clearMemory();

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
    private void hideActionBar() {

        try {
            // Any failure is ignored, including a host activity that does not implement
            // AppCompatActivity.
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar.isShowing()) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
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
        fragment.setActionBarText(text);
    }

    /**
     * Shows the text in the action bar's custom view
     */
    private void setActionBarText(String text) {
        // The custom view is expected to be a TextView. Any failure is ignored and the text stays
        // unchanged.
        try {
            ActionBar actionBar = activity.getSupportActionBar();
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
        fragment.setupNativeAds();
    }

    /**
     * Creates the native ad loader with renderers matching the current theme
     */
    private void setupNativeAds() {
        if (AppSettings.getInstance(activity).isBlahOn()) {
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
        return cheer1000Badge;
    }

    public ImageSpan getCheer5000Span() {
        return cheer5000Badge;
    }

    public ImageSpan getCheer10000Span() {
        return cheer10000Badge;
    }

    public ImageSpan getCheer25000Span() {
        return cheer25000Badge;
    }

    public ImageSpan getCheer50000Span() {
        return cheer50000Badge;
    }

    public ImageSpan getCheer75000Span() {
        return cheer75000Badge;
    }

    public ImageSpan getCheer100000Span() {
        return cheer100000Badge;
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

    public ImageSpan getGlobalModSpan() {
        return globalModBadge;
    }

    /**
     * Returns the highlight color span
     *
     * @return
     */
    public BackgroundColorSpan getHighlightSpan() {
        return highlightSpan;
    }

    /**
     * Returns the background color span
     *
     * @return
     */
    public ForegroundColorSpan getColorSpan() {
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

    public ImageSpan getPartnerBadge() {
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

    public ImageSpan getStaffBadge() {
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
    public EmoticonGridAdapter adapterHolder;
    public EmoteSuggestionAdapter chatLoader;
    public ImageView channelAvatar;
    public TextView titleText;
    public Long seekPosition;
    public String videoId;
    public String previewUrl;
    /**
     * Keeps channel names in insertion order and drops duplicates.
     */
    public LinkedHashSet<String> channelNames = new LinkedHashSet<>();
    public String displayName;
    public boolean restoreRequested;
    public String gameName;
    public String playlistUrl;

    public ImageSpan getBufferingIcon() {
        return bufferingIcon;
    }

    public ImageSpan getTurboBadge() {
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
            hideActionBar();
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
        hideActionBar();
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

    public ImageSpan getBroadcasterBadge() {
        return broadcasterBadge;
    }

    public void pausePlayback() {
        openStream(true, getCurrentChannel().getEncodedChannel(), null, null, null, null, null);
        // Playback is halted only while MainActivity is in the background with the screen off.
        if (AppSettings.getInstance(activity).isBlahOn()) {
            if (MainActivity.inBackground && activity.isScreenOff() &&
                    player != null) {
                player.setPlayWhenReady(false);

            }
        }
    }

    public ImageSpan getCheer200000Span() {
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

    public ImageSpan getCheer300000Span() {
        return cheer300000Badge;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void releasePlayer() {
        // All teardown runs on the main thread (at once when called there) in one catch-all. An exception at any
        // step silently skips every later step, so keep risky calls late or guarded.
        Runnable release = new Runnable() {
            @Override
            public void run() {
                try {
                    if (getMainActivity(ChatFragment.this) != null) {
                        if (AppSettings.getInstance(getMainActivity(ChatFragment.this)).isBlahOn())
                            refreshView();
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

                    setFullscreen(ChatFragment.this, false);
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
                    if (AppSettings.getInstance(getMainActivity(ChatFragment.this)).isBlahOn()) {
                        updateLayout(ChatFragment.this);
                    }
                } catch (Exception ignore) {
                }
            }

        };
        if (Looper.myLooper() == Looper.getMainLooper()) release.run(); else AppExecutors.mainThread().execute(release);
    }

    public ImageSpan getCheer400000Span() {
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

    public ImageSpan getCheer500000Span() {
        return cheer500000Badge;
    }

    public void leaveAllChannels() {
        if (pagerAdapter != null) {
            // Each page's channel goes through checkHostedChannel; an empty adapter does nothing.
            for (ChannelPagerAdapter.ChannelPage page : pagerAdapter.getPages()) {
                checkHostedChannel(page.channel.getChannel());
            }
        }
    }

    public ImageSpan getCheer600000Span() {
        return cheer600000Badge;
    }
    public ViewGroup overlayGroup;
    public FixedGridLayoutManagerEmote emoteLayoutManager;
    public TextView tabTitle;

    /**
     * For every channel held by the service, this looks up the channel's user id, then fetches
     * cheer tiers, subscriber tiers and the default subscriber badge. It stores each loaded image
     * as a drawable on that channel's ChatBuffer. It does nothing without a service or a pager
     * adapter, and every failure is swallowed, so a channel can end up with only some badges.
     */
    public void refreshBadges() {
        if (getService() == null) {
            return;
        }
        if (pagerAdapter == null) {
            return;
        }

        for (final ChatBuffer channel : getService().getAllChannels()) {
            // Check if adapter exists
            final ChatMessageAdapter adapter = pagerAdapter.getPageAdapterByName(channel.getChannel());

            // Check if adapter is initialized
            if (adapter != null) {
                // Runs once for each channel that has a page, not once per call.
                loadBadgeSpans();
            }

            // Returning here ends the whole method, not just this iteration. If the activity is
            // gone, every remaining channel in the loop is skipped.
            if (activity == null) {
                return;
            }
            // Badge size follows the preferred font size
            final int fontSize = (int) (AppSettings.getInstance(activity).getFontSize() * 1.1);
            final int dpValue = DisplayUtils.dpToPx(activity, fontSize);

            // Request badges for target stream
            HttpRequests.requestUsers(channel.getEncodedChannel(), new HttpRequests.ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    try {
                        final JSONObject jsonObject = new JSONObject(response.body().string());
                        // Only the first entry of "users" is used. An empty array throws
                        // JSONException, which is caught below, so that channel simply gets no
                        // badges.
                        final String channelId = jsonObject.getJSONArray("users").getJSONObject(0).getString("_id");
                        // Request sub and bits badges
                        if (channelId != null) {
                            HttpRequests.requestBadgeSets(channelId, new HttpRequests.ResponseCallback() {
                                @Override
                                public void onResponse(Response response) {
                                    JSONObject jSubBadges = null;
                                    JSONObject jCheerBadges = null;
                                    try {
                                        final HashMap<Integer, String> badgeUrls = new HashMap<>();
                                        final HashMap<Integer, String> cheerUrls = new HashMap<>();
                                        final JSONObject responseJson = new JSONObject(response.body().string());
                                        final JSONObject badgeSets = responseJson.getJSONObject("badge_sets");
                                        if (badgeSets != null) {
                                            try {
                                                // Bits badges are looked up in their own try, so a
                                                // channel with no "bits" set still gets subscriber
                                                // badges.
                                                jCheerBadges = badgeSets.getJSONObject("bits");
                                            } catch (Exception ex) {
                                                // Bits badges are optional
                                                jCheerBadges = null;
                                            }
                                            // "subscriber" is read with getJSONObject, so a
                                            // channel without it throws to the outer catch. That
                                            // also discards the bits object already found, and
                                            // neither badge family loads for that channel.
                                            jSubBadges = badgeSets.getJSONObject("subscriber");
                                        }
                                        JSONObject jSubVersions = null;
                                        if (jSubBadges != null) {
                                            jSubVersions = jSubBadges.getJSONObject("versions");
                                        }
                                        JSONObject jCheerVersions = null;
                                        if (jCheerBadges != null) {
                                            jCheerVersions = jCheerBadges.getJSONObject("versions");
                                        }
                                        // Each tier is probed with optJSONObject first, so an
                                        // absent tier is skipped instead of aborting the rest.
                                        // Tiers not listed here are ignored. Every key added here
                                        // also needs a case in the switch below, or it is
                                        // downloaded and then dropped.
                                        if (jCheerVersions != null) {
                                            if (jCheerVersions.optJSONObject("1000") != null) {
                                                cheerUrls.put(1000, jCheerVersions.getJSONObject("1000").getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("5000") != null) {
                                                cheerUrls.put(5000, jCheerVersions.getJSONObject("5000").getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("10000") != null) {
                                                cheerUrls.put(10000, jCheerVersions.getJSONObject("10000").getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("25000") != null) {
                                                cheerUrls.put(25000, jCheerVersions.getJSONObject("25000").getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("50000") != null) {
                                                cheerUrls.put(50000, jCheerVersions.getJSONObject("50000").getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("75000") != null) {
                                                cheerUrls.put(75000, jCheerVersions.getJSONObject("75000").getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("100000") != null) {
                                                cheerUrls.put(100000, jCheerVersions.getJSONObject("100000")
                                                        .getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("200000") != null) {
                                                cheerUrls.put(200000, jCheerVersions.getJSONObject("200000")
                                                        .getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("300000") != null) {
                                                cheerUrls.put(300000, jCheerVersions.getJSONObject("300000")
                                                        .getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("400000") != null) {
                                                cheerUrls.put(400000, jCheerVersions.getJSONObject("400000")
                                                        .getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("500000") != null) {
                                                cheerUrls.put(500000, jCheerVersions.getJSONObject("500000")
                                                        .getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("600000") != null) {
                                                cheerUrls.put(600000, jCheerVersions.getJSONObject("600000")
                                                        .getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("700000") != null) {
                                                cheerUrls.put(700000, jCheerVersions.getJSONObject("700000")
                                                        .getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("800000") != null) {
                                                cheerUrls.put(800000, jCheerVersions.getJSONObject("800000")
                                                        .getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("900000") != null) {
                                                cheerUrls.put(900000, jCheerVersions.getJSONObject("900000")
                                                        .getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("1000000") != null) {
                                                cheerUrls.put(1000000,
                                                        jCheerVersions.getJSONObject("1000000")
                                                                .getString("image_url_4x"));
                                            }
                                        }
                                        // Same pattern for subscriber versions. Keys put into
                                        // badgeUrls must match the cases in the second switch, or
                                        // the downloaded drawable is discarded.
                                        if (jSubVersions != null) {
                                            if (jSubVersions.optJSONObject("0") != null) {
                                                badgeUrls.put(0, jSubVersions.getJSONObject("0").getString("image_url_4x"));
                                            }
                                            if (jSubVersions.optJSONObject("3") != null) {
                                                badgeUrls.put(3, jSubVersions.getJSONObject("3").getString("image_url_4x"));
                                            }
                                            if (jSubVersions.optJSONObject("6") != null) {
                                                badgeUrls.put(6, jSubVersions.getJSONObject("6").getString("image_url_4x"));
                                            }
                                            if (jSubVersions.optJSONObject("12") != null) {
                                                badgeUrls.put(12, jSubVersions.getJSONObject("12").getString("image_url_4x"));
                                            }
                                            if (jSubVersions.optJSONObject("24") != null) {
                                                badgeUrls.put(24, jSubVersions.getJSONObject("24").getString("image_url_4x"));
                                            }
                                            if (jSubVersions.optJSONObject("36") != null) {
                                                badgeUrls.put(36, jSubVersions.getJSONObject("36").getString("image_url_4x"));
                                            }
                                            if (jSubVersions.optJSONObject("48") != null) {
                                                badgeUrls.put(48, jSubVersions.getJSONObject("48").getString("image_url_4x"));
                                            }
                                            if (jSubVersions.optJSONObject("60") != null) {
                                                badgeUrls.put(60, jSubVersions.getJSONObject("60").getString("image_url_4x"));
                                            }
                                            if (jSubVersions.optJSONObject("72") != null) {
                                                badgeUrls.put(72, jSubVersions.getJSONObject("72").getString("image_url_4x"));
                                            }
                                            if (jSubVersions.optJSONObject("84") != null) {
                                                badgeUrls.put(84, jSubVersions.getJSONObject("84").getString("image_url_4x"));
                                            }
                                            if (jSubVersions.optJSONObject("96") != null) {
                                                badgeUrls.put(96, jSubVersions.getJSONObject("96").getString("image_url_4x"));
                                            }
                                        }

                                        if (cheerUrls.size() > 0) {
                                            // AsyncTask.execute(Runnable) uses the serial default
                                            // executor. The cheer loop and the subscriber loop run
                                            // one after the other, and they queue behind any other
                                            // AsyncTask work in the app.
                                            AsyncTask.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // HashMap iteration order is unspecified, so tiers
                                                    // load and get assigned in no particular order.
                                                    for (final Integer x : cheerUrls.keySet()) {
                                                        // The try is per tier, so one failed download skips
                                                        // only that tier and the loop carries on.
                                                        try {
                                                            // Attempt to resolve image
                                                            final Bitmap bitmap = Glide.with(getMainActivity(ChatFragment.this))
                                                                    .asBitmap()
                                                                    .load(cheerUrls.get(x))
                                                                    .submit()
                                                                    .get();
                                                            if (bitmap != null) {
                                                                final BitmapDrawable drawable = new BitmapDrawable(
                                                                        getMainActivity(ChatFragment.this).getResources(),
                                                                        bitmap);
                                                                // Bounds are square at dpValue on each side whatever
                                                                // the bitmap's proportions. This keeps badges
                                                                // matched to the chat text size.
                                                                drawable.setBounds(0,
                                                                        0,
                                                                        dpValue,
                                                                        dpValue);
                                                                switch (x) {
                                                                    case 1000:
                                                                        channel.setSmileyG(drawable);
                                                                        break;
                                                                    case 5000:
                                                                        channel.setSmileyH(drawable);
                                                                        break;
                                                                    case 10000:
                                                                        channel.setSmileyI(drawable);
                                                                        break;
                                                                    case 25000:
                                                                        channel.setSmileyJ(drawable);
                                                                        break;
                                                                    case 50000:
                                                                        channel.setSmileyK(drawable);
                                                                        break;
                                                                    case 75000:
                                                                        channel.setSmileyL(drawable);
                                                                        break;
                                                                    case 100000:
                                                                        channel.setSmileyM(drawable);
                                                                        break;
                                                                    case 200000:
                                                                        channel.setSmileyN(drawable);
                                                                        break;
                                                                    case 300000:
                                                                        channel.setSmileyO(drawable);
                                                                        break;
                                                                    case 400000:
                                                                        channel.setSmileyP(drawable);
                                                                        break;
                                                                    case 500000:
                                                                        channel.setSmileyQ(drawable);
                                                                        break;
                                                                    case 600000:
                                                                        channel.setSmileyR(drawable);
                                                                        break;
                                                                    case 700000:
                                                                        channel.setSmileyS(drawable);
                                                                        break;
                                                                    case 800000:
                                                                        channel.setSmileyT(drawable);
                                                                        break;
                                                                    case 900000:
                                                                        channel.setSmileyU(drawable);
                                                                        break;
                                                                    case 1000000:
                                                                        channel.setSmileyV(drawable);
                                                                        break;
                                                                }
                                                            }
                                                        } catch (Exception ex) {
                                                        }
                                                    }
                                                }
                                            });
                                        }

                                        if (badgeUrls.size() > 0) {
                                            AsyncTask.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    for (final Integer x : badgeUrls.keySet()) {
                                                        try {
                                                            // Attempt to resolve image
                                                            final Bitmap bitmap = Glide.with(getMainActivity(ChatFragment.this))
                                                                    .asBitmap()
                                                                    .load(badgeUrls.get(x))
                                                                    .submit()
                                                                    .get();
                                                            if (bitmap != null) {
                                                                final BitmapDrawable drawable = new BitmapDrawable(
                                                                        getMainActivity(ChatFragment.this).getResources(),
                                                                        bitmap);
                                                                drawable.setBounds(0,
                                                                        0,
                                                                        dpValue,
                                                                        dpValue);
                                                                switch (x) {
                                                                    case 0:
                                                                        channel.setIconU(drawable);
                                                                        break;
                                                                    case 3:
                                                                        channel.setIconV(drawable);
                                                                        break;
                                                                    case 6:
                                                                        channel.setIconW(drawable);
                                                                        break;
                                                                    case 12:
                                                                        channel.setIconX(drawable);
                                                                        break;
                                                                    case 24:
                                                                        channel.setIconY(drawable);
                                                                        break;
                                                                    case 36:
                                                                        channel.setIconZ(drawable);
                                                                        break;
                                                                    case 48:
                                                                        channel.setSmileyA(drawable);
                                                                        break;
                                                                    case 60:
                                                                        channel.setSmileyB(drawable);
                                                                        break;
                                                                    case 72:
                                                                        channel.setSmileyC(drawable);
                                                                        break;
                                                                    case 84:
                                                                        channel.setSmileyD(drawable);
                                                                        break;
                                                                    case 96:
                                                                        channel.setSmileyE(drawable);
                                                                        break;
                                                                }
                                                            }
                                                        } catch (Exception ex) {
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    } catch (Exception ex) {
                                    }
                                    // The background tasks only use the URL strings already copied
                                    // into the maps, so closing the response here does not affect
                                    // them.
                                    response.close();
                                }

                                @Override
                                public void onFailure(IOException e) {
                                }
                            }, getMainActivity(ChatFragment.this));
                        }
                    } catch (IOException | JSONException e) {
                    }
                    // Placed after the try so the response is closed on success and after an IO or
                    // JSON failure alike.
                    response.close();
                }

                @Override
                public void onFailure(IOException e) {
                }
            }, activity);
            // Request the channel's default subscriber badge
            HttpRequests.requestUsers(channel.getEncodedChannel(), new HttpRequests.ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    try {
                        final JSONObject jsonObject = new JSONObject(response.body().string());
                        final String channelId = jsonObject.getJSONArray("users").getJSONObject(0).getString("_id");
                        if (channelId != null) {
                            HttpRequests.requestChatBadges(channelId, new HttpRequests.ResponseCallback() {
                                @Override
                                public void onResponse(Response response) {
                                    try {
                                        final JSONObject responseJson = new JSONObject(response.body().string());

                                        // A missing "subscriber" object or "image" string throws
                                        // and is caught, leaving the default subscriber badge
                                        // unset.
                                        final String badgeUrl = responseJson.getJSONObject("subscriber").getString("image");
                                        // Attempt to resolve image
                                        final Bitmap bitmap = Glide.with(getMainActivity(ChatFragment.this))
                                                .asBitmap()
                                                .load(badgeUrl)
                                                .submit()
                                                .get();
                                        if (bitmap != null) {
                                            final BitmapDrawable drawable = new BitmapDrawable(
                                                    getMainActivity(ChatFragment.this).getResources(),
                                                    bitmap);
                                            drawable.setBounds(0,
                                                    0,
                                                    dpValue,
                                                    dpValue);
                                            channel.setSmileyF(drawable);
                                        }
                                    } catch (Exception ex) {
                                    }
                                    // Closed whether the image loaded or the lookup failed.
                                    response.close();
                                }

                                @Override
                                public void onFailure(IOException e) {
                                }
                            }, getMainActivity(ChatFragment.this));
                        }
                    } catch (Exception e) {
                    }
                    // Closed after the nested request is started, or after a parse failure.
                    response.close();
                }

                @Override
                public void onFailure(IOException e) {
                }
            }, activity);
        }
    }

    public ImageSpan getCheer700000Span() {
        return cheer700000Badge;
    }

    /**
     * Rebuilds views only once the root view exists. getCurrentChannel() is read again inside the
     * task, so it may differ from the value checked here.
     */
    public void refreshView() {
        if (rootView != null) {
            setupEmoteViews(rootView);
        }
        // Reopening builds pager views, so it is posted to the main thread.
        if (getCurrentChannel() != null) {
            AppExecutors.mainThread().execute(new Runnable() {
                @Override
                public void run() {
                    ChatFragment fragment = ChatFragment.this;
                    fragment.openChannel(fragment.getCurrentChannel().getChannel());
                }
            });
        }
    }

    public ImageSpan getCheer800000Span() {
        return cheer800000Badge;
    }

    public ImageSpan getCheer900000Span() {
        return cheer900000Badge;
    }

    /**
     * The input box follows the font-size setting directly, while badges use 1.1 times that value.
     */
    public void updateTextSize() {
        if (chatInput == null || activity == null) {
            return;
        }

        final AppSettings appSettings = AppSettings.getInstance(activity);
        chatInput.setTextSize(appSettings.getFontSize());
    }

    public ImageSpan getCheer1000000Span() {
        return cheer1000000Badge;
    }

    /**
     * Clears recycled views only for channels that have a page in the pager. Without a pager
     * adapter the loop runs but changes nothing.
     */
    public void refreshChannelStates() {
        if (getService() == null) {
            return;
        }

        for (final ChatBuffer channel : getService().getAllChannels()) {
            ChatMessageAdapter adapter = null;

            // Check if channel exists in pager
            if (pagerAdapter != null) {
                adapter = pagerAdapter.getPageAdapterByName(channel.getChannel());
            }

            if (adapter != null) {
                adapter.clearRecycledViews();
            }
        }
    }

    public ImageSpan getCheer1Span() {
        return broadcasterBadge2;
    }

    public ImageSpan getCheer100Span() {
        return cheer100Badge;
    }

    /**
     * Static setter that returns its argument so it can be used inside an expression.
     */
    public static String setStreamUrl(ChatFragment fragment, String url) {
        fragment.chatUrl = url;
        return url;
    }

    // The live stream's game, viewers and status, read back for the stream info dialog.
    public static String setStreamGame(ChatFragment fragment, String game) {
        fragment.pendingMessage = game;
        return game;
    }

    public static String setStreamViewers(ChatFragment fragment, String viewers) {
        fragment.accessToken3 = viewers;
        return viewers;
    }

    public static String setStreamStatus(ChatFragment fragment, String status) {
        fragment.channelTitle = status;
        return status;
    }

    public static String setRemainingTime(ChatFragment fragment, String remaining) {
        fragment.streamTitle = remaining;
        return remaining;
    }

    /**
     * Delegates to fetchChannelInfo with the given pager position.
     */
    public static void setCurrentChannel(ChatFragment fragment, int position) {
        fragment.fetchChannelInfo(position);
    }

    /**
     * Static setter that returns the value it stored.
     */
    public static boolean setChatEnabled(ChatFragment fragment, boolean enabled) {
        fragment.chatEnabled = enabled;
        return enabled;
    }

    /**
     * The title is the channel topic when set, otherwise the encoded channel name. A negative
     * position leaves it null and clears the text.
     */
    private void loadChannelAt(final int pos) {
        try {
            // Grab current pager position & channel
            String channelName = null;

            if (pos >= 0) {
                if (pagerAdapter.getChannelClamped(pos).channelTopic != null) {
                    channelName = pagerAdapter.getChannelClamped(pos).channelTopic;
                } else if (pagerAdapter.getChannelClamped(pos).getEncodedChannel() != null) {
                    channelName = pagerAdapter.getChannelClamped(pos).getEncodedChannel();
                }
            }
            // Grab the action bar
            final ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                final View customView = actionBar.getCustomView();
                // The custom view is cast to TextView. Any exception here, including a failed cast
                // or a missing activity, is swallowed and the title stays unchanged.
                if (customView != null) {
                    // Update text
                    String finalChannelName = channelName;
                    ((TextView) customView).setText(finalChannelName);
                    // Rebuilds the options menu so it reflects the newly shown channel.
                    activity.invalidateOptionsMenu();
                }
            }
        } catch (Exception ex) {
            // Fail silently
        }
    }

    /**
     * Removes the page for this channel if one exists; -1 means absent and nothing is removed. The
     * empty state is shown when no pages remain or the first page has an empty channel name.
     */
    private void switchChannel(String channelName) {
        // Get pager position
        if (pagerAdapter.indexOfChannel(channelName) != -1) {
            // Remove pager
            pagerAdapter.removePage(pagerAdapter.indexOfChannel(channelName));
        }
        if (pagerAdapter.getCount() <= 0 || pagerAdapter.getChannelClamped(0).getChannel().equalsIgnoreCase("")) {
            if (activity != null) {
                setSystemUiHidden(true);
                // callback must be set whenever activity is non-null, or this throws.
                callback.showEmptyState();
            }
        }
    }

    /**
     * Starts two requests together: the access token, which leads to the playlist URL and
     * playback, and the user lookup, which leads to stream metadata. Their completion order is not
     * fixed. A null channel name does nothing.
     */
    private void playStream(final String channelName) {
        if (activity == null) {
            return;
        }
        if (channelName != null) {
            // The token comes from getActivity() here, while the request is tied to the activity
            // field.
            HttpRequests.requestAccessToken(channelName, AppSettings.getInstance(getActivity()).getToken(), new HttpRequests.ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    String streamUrl;

                    try {
                        final JSONObject tokenMap = new JSONObject(response.body().string());
                        // Parse values from response
                        final String channelToken = tokenMap.getString("token");
                        final String channelSig = tokenMap.getString("sig");
                        // The playlist URL takes three arguments in order: the lowercased channel,
                        // the URL-encoded token and the signature inserted unchanged.
                        streamUrl = String.format(HttpRequests.Endpoints.playlistUrl,
                                channelName.toLowerCase(), URLEncoder.encode(channelToken, "utf-8"), channelSig);

                        // The URL is stored before branching, so both the active-player path and
                        // the new-source path can read it.
                        setStreamUrl(ChatFragment.this, streamUrl);

                        // The parsed URI feeds both the restart path and the new media source.
                        final Uri uri = Uri.parse(streamUrl);

                        // With a player already active, playback is restarted for the current
                        // channel id instead of building a new media source.
                        if (getMainActivity(ChatFragment.this).isPlayerActive()) {
                            if (uri != null) {
                                AppExecutors.background().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            getMainActivity(ChatFragment.this).startPlayback(false, getChannelId(ChatFragment.this));
                                        } catch (Exception ex) {
                                            // Fail silently
                                        }
                                    }
                                });
                            }
                        } else {
                            if (uri != null) {
                                // Update UI
                                AppExecutors.mainThread().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getMainActivity(ChatFragment.this) == null) {
                                            return;
                                        }
                                        // Width fills the parent and height wraps the content
                                        // before the new source is prepared.
                                        getPlayerView(ChatFragment.this).getLayoutParams().width =
                                                ViewGroup.LayoutParams.MATCH_PARENT;
                                        getPlayerView(ChatFragment.this).getLayoutParams().height =
                                                ViewGroup.LayoutParams.WRAP_CONTENT;
                                        DefaultDataSourceFactory dataSourceFactory;
                                        HlsMediaSource mediaSource;
                                        // A new parser is created for each media source built.
                                        final PlaylistParser playlistParser = new PlaylistParser();

                                        dataSourceFactory = new DefaultDataSourceFactory(getMainActivity(ChatFragment.this),
                                                getBandwidthMeter(),
                                                new DefaultHttpDataSourceFactory("User-Agent", getBandwidthMeter()));

                                        final DefaultHlsDataSourceFactory hlsDataSourceFactory =
                                                new DefaultHlsDataSourceFactory(dataSourceFactory);

                                        // The custom PlaylistParser replaces the default HLS
                                        // playlist parser for this source.
                                        mediaSource = new HlsMediaSource.Factory(hlsDataSourceFactory)
                                                .setPlaylistParserFactory(playlistParser)
                                                .createMediaSource(uri);

                                        // Prepares only when a player exists; otherwise the player
                                        // state is released.
                                        if (getPlayer(ChatFragment.this) != null) {
                                            getPlayer(ChatFragment.this).prepare(mediaSource);
                                        } else {
                                            releasePlayer();
                                        }
                                        // Dismiss animation
                                        final TranslateAnimation slideDown = new TranslateAnimation(0,
                                                0, 0, -getEmotePanel(ChatFragment.this).getHeight());
                                        // The panel hides after 250 ms.
                                        slideDown.setDuration(250);
                                        slideDown.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(final Animation animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(final Animation animation) {
                                                // GONE, rather than INVISIBLE, frees the panel's
                                                // space once it has slid out of view.
                                                getEmotePanel(ChatFragment.this).setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onAnimationRepeat(final Animation animation) {

                                            }
                                        });
                                        getEmotePanel(ChatFragment.this).startAnimation(slideDown);
                                        if (getMainActivity(ChatFragment.this) != null) {
                                            // Reapplies the current configuration so layout
                                            // reflects the resized player view.
                                            applyConfiguration(ChatFragment.this, getMainActivity(ChatFragment.this).getResources().getConfiguration());
                                        }
                                        // Only the page currently shown gets its pending messages
                                        // flushed.
                                        final ChatMessageAdapter messageAdapter = getPagerAdapter(ChatFragment.this).getPageAdapter(getPager(ChatFragment.this).getCurrentItem());
                                        if (messageAdapter != null) {
                                            // Messages held back while the player was being set up
                                            // are pushed to the visible list now.
                                            messageAdapter.flushPendingMessages();
                                        }
                                    }
                                });
                                // Show the player after a delay
                                getMainHandler(ChatFragment.this).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getPlayerView(ChatFragment.this).setVisibility(View.VISIBLE);
                                        // The overlay is shown together with the player view.
                                        getOverlayGroup(ChatFragment.this).setVisibility(View.VISIBLE);
                                    }
                                }, 2000);
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure while parsing the token or setting up playback releases the
                        // player on the background executor.
                        AppExecutors.background().execute(new Runnable() {
                            @Override
                            public void run() {
                                releasePlayer();
                            }
                        });
                    }
                    // Closed after either the success path or the failure path above.
                    response.close();
                }

                @Override
                public void onFailure(IOException e) {
                    AppExecutors.background().execute(new Runnable() {
                        @Override
                        public void run() {
                            // A failed token request releases the player on the background
                            // executor, as a parse failure does.
                            releasePlayer();
                        }
                    });
                }
            }, activity);
            // The raw channel name is used here, while the playlist URL uses a lowercased copy.
            HttpRequests.requestUsers(channelName, new HttpRequests.ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    try {
                        final JSONObject jsonObject = new JSONObject(response.body().string());
                        final String channelId = jsonObject.getJSONArray("users").getJSONObject(0).getString("_id");
                        if (channelId != null) {
                            HttpRequests.requestStream(channelId, new HttpRequests.ResponseCallback() {
                                @Override
                                public void onResponse(Response response) {
                                    try {
                                        final JSONObject responseJson = new JSONObject(response.body().string());
                                        final JSONObject user = responseJson.getJSONObject("stream");
                                        final JSONObject user2 = user.getJSONObject("channel");

                                        // The three setters run in sequence. If a later key is
                                        // missing, earlier ones have already been applied. If
                                        // "stream" is not an object, none of them run.
                                        setStreamGame(ChatFragment.this, user.getString("game"));

                                        setStreamViewers(ChatFragment.this, user.getString("viewers"));

                                        setStreamStatus(ChatFragment.this, user2.getString("status"));
                                    } catch (IOException | JSONException ex) {
                                    }
                                    // Closed whether or not the stream fields were present.
                                    response.close();
                                }

                                @Override
                                public void onFailure(IOException e) {
                                }
                            }, getMainActivity(ChatFragment.this));
                        }
                    } catch (Exception ex) {
                    }
                    // Closed after the metadata request is started, or after a lookup failure.
                    response.close();
                }

                @Override
                public void onFailure(IOException e) {
                }
            }, activity);
        }
    }
    public String cachedStreamName;
    public Pattern cheerPattern;
    public EmoteAdapter channelInfo;
    public RelativeLayout playerLayout;
    public boolean loginRequired;
    public boolean vodMode;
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
                        feed.setHistoryLimit(AppSettings.getInstance(activity).getChatLimit());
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

    public static void loadChannelAtIndex(ChatFragment param0, int param1) {
        param0.loadChannelAt(param1);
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
        param0.applyConfiguration(param1);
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
            HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).setPlaylistParserFactory(new PlaylistParser())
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

    public static DefaultTrackSelector setTrackSelector(ChatFragment param0, DefaultTrackSelector param1) {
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

    public static String setPendingChannel(ChatFragment param0, String param1) {
        param0.cachedStreamName = param1;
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
        param0.sendBlockedUsers(param1);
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
                    enterFullscreen();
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
        // through streamUrl without knowing the address.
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
                AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
                trackSelector = new DefaultTrackSelector(trackSelectionFactory);
                renderersFactory = new DefaultRenderersFactory(activity,
                        DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
            } else {
                AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
                trackSelector = new DefaultTrackSelector(trackSelectionFactory);
                renderersFactory = new DefaultRenderersFactory(activity,
                        DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
            }
            player = new SimpleExoPlayer.Builder(activity, renderersFactory).setTrackSelector(trackSelector).setLoadControl(
                    new DefaultLoadControl.Builder().build()).build();
            player.setPlayWhenReady(true);
            playerView.setPlayer(player);
            // Portrait always fits the whole frame. In landscape the setting decides: "fit" fits,
            // "crop" zooms, and any other value stretches to fill. The setting must be non-null.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            } else {
                String resizeMode = AppSettings.getInstance(getActivity()).getVideoRatio();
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
                        } else if (vodMode) {
                            openStream(false, getCurrentChannel().getChannel().replace("#", ""), streamUrl,
                                    channelId, channelSlug, channelId2, String.valueOf(playbackPosition));
                        } else if (getCurrentChannel() != null && getCurrentChannel().getChannel() != null) {
                            openStream(true, getCurrentChannel().getChannel().replace("#", ""), streamUrl,
                                    null, null, null, null);
                        }
                    } catch (Exception e) {
                        if (vodMode) {
                            openStream(false, getCurrentChannel().getChannel().replace("#", ""), streamUrl,
                                    channelId, channelSlug, channelId2, String.valueOf(playbackPosition));
                        } else if (getCurrentChannel() != null && getCurrentChannel().getChannel() != null) {
                            openStream(true, getCurrentChannel().getChannel().replace("#", ""), streamUrl,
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
    private void fetchChannelInfo(int position) {
        if (position >= 0 && pagerAdapter.getChannel(position) != null) {
            String channel = pagerAdapter.getChannel(position).getEncodedChannel();
            if (channel.length() != 0) {
                if (activity == null) {
                    return;
                }
                HttpRequests.getChannelInfo(channel, AppSettings.getInstance(getActivity()).getToken(),
                        new SigTokenCallback(this, channel), activity);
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
                            switchChannel(channel);
                            if (getService().getAllChannels().size() < 1 && getStreamManager(ChatFragment.this) != null) {
                                getStreamManager(ChatFragment.this).onChannelsEmpty(true);
                            }
                        }
                        if (getStreamManager(ChatFragment.this) != null) {
                            getStreamManager(ChatFragment.this).onChannelsChanged();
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

    public boolean chatVisibleFlag;

    /**
     * Sets up the emote grid for the channel, or loads the user's emotes first
     *
     * @param channel channel buffer
     */
    public void loadChannelHistory(final ChatBuffer channel) {
        // Emotes already loaded
        if (channel.logging) {
            try {
                if (loadingLayout!=null) {
                    // Show loading
                    loadingLayout.setVisibility(View.VISIBLE);
                }
                // Set the adapterHolder of channelHolder to the emote view adapterHolder
                if (adapterHolder == null) {
                    adapterHolder = new EmoticonGridAdapter(activity, channel.users, channel.pendingUsers, chatInput, emoticons, chatLoader);
                    adapterHolder.setFiltering(false);
                }

                // Bottom padding of 5dp in pixels, truncated. For example, density 2.625 gives
                // 13.125, which becomes 13 px.
                int pad = (int) (5 * (activity.getResources().getDisplayMetrics().density));

                chatList.setHasFixedSize(true);
                chatList.setItemViewCacheSize(100);
                chatList.setPadding(0, 0, 0, pad);

                int size;
                // Emote sizes of 18 or below use a fixed 18dp base times 2.5, and larger sizes use
                // their own dp value times 2. If dpToPx(18) returns 36, the cell is 90 px. If a
                // size of 24 gives 48, the cell is 96 px.
                if (AppSettings.getInstance(activity).getEmoteSize() <= 18) {
                    size = (int) (DisplayUtils.dpToPx(activity, 18) * 2.5);
                } else {
                    size = (DisplayUtils.dpToPx(activity, AppSettings.getInstance(activity).getEmoteSize()) * 2);
                }

                int width = activity.getResources().getDisplayMetrics().widthPixels;

                // The layout manager is created once and kept, but its item width is refreshed on
                // every call so a changed emote size takes effect.
                if (emoteLayoutManager == null)
                    emoteLayoutManager = new FixedGridLayoutManagerEmote(activity, size);
                emoteLayoutManager.setItemWidth(size);

                // The layout manager is set, and handed to the adapter, only when the list has
                // none yet. A later call keeps the existing one.
                if (chatList.getLayoutManager() == null) {
                    chatList.setLayoutManager(emoteLayoutManager);

                    adapterHolder.attachLayoutManager(emoteLayoutManager);
                }

                // Set adapter if necessary
                if (chatList.getAdapter() == null) {
                    chatList.setAdapter(adapterHolder);

                    chatLoader.setTwitchSource(adapterHolder);
                }

                // Hide loading
                loadingLayout.setVisibility(View.GONE);
                adapterHolder.notifyDataSetChanged();
                chatList.setVisibility(View.VISIBLE);

            } catch (Exception ignored) {

            }
        } else {
            if (activity == null) {return;}
            // When offline nothing is requested and logging stays false, so the fetch happens on a
            // later call.
            if (NetworkUtils.isOnline(activity)) {
            // fetch user id
            HttpRequests.sendFormattedL(AppSettings.getInstance(activity).getUserName(), new ResponseCallback() {

                // This first response resolves the user name to an id. An empty users list throws
                // inside the try, the exception is swallowed, and the response is still closed
                // below.
                @Override
                public void onResponse(Response response) {
                    InputStream responseStream = null;

                    try {
                        // get content of response
                        responseStream = response.body().byteStream();
                        // get user object from response
                        final UserID user = gson.fromJson(new InputStreamReader(responseStream, "UTF-8"), UserID.class);

                        // get id from user object
                        final String id = user.users.get(0).id;

                        // close stream
                        responseStream.close();

                        // The second request, for the user's emotes, is sent only when an id came
                        // back. It carries the stored token.
                        if (id != null) {
                            HttpRequests.sendTaggedAlt(id, AppSettings.getInstance(getMainActivity(ChatFragment.this)).getToken(), new ResponseCallback() {

                                @Override
                                public void onResponse(Response response) {
                                    InputStream responseStream = null;
                                    JsonReader jsonReader = null;
                                    try {
                                        // tmp array
                                        final List<AuthData> TMP = new ArrayList<>();
                                        // tmp array
                                        final Map<String, String> TMP2 = new ConcurrentHashMap<>();
                                        // array for special chars
                                        final List<AuthData> symbolTmp = new ArrayList<>();
                                        // map of symbol emote code to id
                                        final Map<String, String> userColor = new ConcurrentHashMap<>();
                                        // get content of response
                                        responseStream = response.body().byteStream();

                                        // json reader
                                        jsonReader = new JsonReader(new InputStreamReader(responseStream, "UTF-8"));
                                        jsonReader.setLenient(true);
                                        // The body is read by position, not by field name. It must
                                        // be an object with one key whose value maps each
                                        // emote-set name to an array of objects. Each object's
                                        // first field is taken as the emote id and its second as
                                        // the code. Reordering those fields swaps id and code.
                                        jsonReader.beginObject();
                                        // Skip the top-level key
                                        jsonReader.nextName();
                                        jsonReader.beginObject();
                                        // one array per emote set
                                        while (jsonReader.hasNext()) {
                                            final String eSet = jsonReader.nextName();

                                            jsonReader.beginArray();
                                            while (jsonReader.hasNext()) {
                                                jsonReader.beginObject();
                                                jsonReader.nextName();
                                                final String emoID = jsonReader.nextString();
                                                jsonReader.nextName();
                                                String emoteString = String.valueOf(jsonReader.nextString());


                                                // A code containing any of $&+,:;=?@#| goes to the
                                                // symbol list with set "0" and into the code-to-id
                                                // map. Any other code goes to the regular list under
                                                // its set name. When a code repeats, the map keeps
                                                // the last id while the list keeps every entry.
                                                if (specialCharPattern.matcher(emoteString).find()){

                                                    // The escaped entity sequences are turned into
                                                    // escaped angle brackets, so the stored code and map
                                                    // key use the bracket form.
                                                    if (emoteString.contains("\\&lt\\;")) {
                                                        emoteString = emoteString.replace("\\&lt\\;", "\\<");
                                                    }
                                                    if (emoteString.contains("\\&gt\\;")) {
                                                        emoteString = emoteString.replace("\\&gt\\;", "\\>");
                                                    }

                                                    symbolTmp.add(new AuthData(emoID, emoteString, "0"));
                                                    userColor.put(emoteString, emoID);
                                                } else {
                                                    // add item to TMP array
                                                    TMP.add(new AuthData(emoID, emoteString, eSet));
                                                    // put emote name to key, value to emote id
                                                    TMP2.put(emoteString, emoID);
                                                }

                                                jsonReader.endObject();
                                            }
                                            jsonReader.endArray();
                                        }
                                        jsonReader.endObject();
                                        jsonReader.endObject();

                                        // close stream
                                        jsonReader.close();
                                        // close stream
                                        responseStream.close();

                                        // Symbol emotes are filtered only when there are more than
                                        // 14 of them, the length of badgeIds. With 14 or fewer,
                                        // every symbol emote is kept.
                                        if (symbolTmp.size() > 14) {
                                            final Iterator<AuthData> iterator = symbolTmp.iterator();
                                            while (iterator.hasNext()) {
                                                final AuthData cValue = iterator.next();

                                                // An entry is dropped whenever indexOfAny gives anything
                                                // other than -1 for its id against badgeIds. Removal
                                                // goes through the iterator so the loop over
                                                // symbolTmp keeps going.
                                                if (StringUtils.indexOfAny(cValue.userId, badgeIds) != -1) {
                                                    iterator.remove();
                                                    for (Map.Entry<String, String> entry : userColor.entrySet()) {
                                                        if(entry.getValue().equalsIgnoreCase(cValue.userId)){
                                                            userColor.remove(entry.getKey());
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // reverse list
                                        Collections.reverse(TMP);
                                        // add array to channel buffer
                                        AppExecutors.mainThread().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                // All collections are assigned before logging turns
                                                // true, so the next loadEmotes call finds the data
                                                // in place and takes the grid branch. users ends up
                                                // as the reversed regular emotes followed by the
                                                // symbol emotes, before sortUsers runs. pendingUsers
                                                // is the same symbolTmp list object.
                                                channel.userColors = userColor;
                                                channel.emoteMap = TMP2;
                                                channel.users = TMP;
                                                channel.users.addAll(symbolTmp);
                                                channel.pendingUsers = symbolTmp;
                                                channel.logging = true;
                                                channel.sortUsers();
                                            }
                                        });
                                        response.close();
                                    } catch (Exception ignored) {
                                    }

                                }

                                // Failures are ignored. logging stays false, so a later call sends
                                // both requests again.
                                @Override
                                public void onFailure(IOException exception) {
                                }
                            }, getMainActivity(ChatFragment.this));
                        }
                    } catch (Exception ignored) {
                    }

                    response.close();
                }

                @Override
                public void onFailure(IOException exception) {
                }
            }, activity);
        }
        }
    }

    public void showMessages(final List<AuthData> TMP4) {
        AppExecutors.mainThread().execute(new Runnable() {
            @Override
            public void run() {
                // This runs through AppExecutors.mainThread(). The adapter update is skipped when there is no
                // adapter, but the grid refresh and hiding the loading view still run.
                if (getEmoteAdapter(ChatFragment.this) != null) {
                    getEmoteAdapter(ChatFragment.this).setEmotes(TMP4);
                }
                getBadgeGridView(ChatFragment.this).invalidate();
                getBadgeGridView(ChatFragment.this).forceLayout();
                getLoadingLayout(ChatFragment.this).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Requests info for the given channel
     */
    public void loadChannel(final String channel, final boolean stream) {

        // Only while the bottom bar and the player are hidden
       if (bottomBar.getVisibility()==View.GONE && playerContainer.getVisibility()==View.GONE) {

            // The request goes out only while both the bottom bar and the player are gone and the
            // fragment still has its activity.
            if (activity == null) {return;}
            // send channel info request
            HttpRequests.sendFormattedL(channel, new ChannelInfoCallback(ChatFragment.this, stream), activity);


        }
    }

    /**
     * Checks if the user is in a call.
     *
     * @param context application's context
     * @return true if the call state is off hook or ringing
     */
    private boolean isInCall(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as not in a call. Ringing and off-hook both count as
        // in a call.
        return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Sends blocked users to the service
     *
     * @param set set of blocked users
     */
    private void sendBlockedUsers(final HashSet<String> set) {
        // When the service is not bound the set is dropped, not queued.
        if (chatService != null && chatService.getService() != null) {
            chatService.getService().setBlockedUsers(set);
        }
    }

    /**
     * Passes a message to the channel's page, or moves the buffered messages
     * of the shown channel to its adapter
     */
    public synchronized void appendMessage(final String channelName, final String message) {
        // This returns only when both activity and channelName are null.
        if (activity == null && channelName == null) {return;}
        if (isVisible() && !chatVisible) {
            if (pagerAdapter != null) {
                if (message != null && pagerAdapter.getPageAdapterByName(channelName) != null) {
                    // A message here names a timed-out user, whose lines are struck through.
                    pagerAdapter.getPageAdapterByName(channelName).strikeMessagesFrom(message);
                } else if (viewPager.getCurrentItem() == pagerAdapter.indexOfChannel(channelName)) {
                    if (!fullscreen) {
                        final ChannelPagerAdapter.ChannelPage page = pagerAdapter.getPage(viewPager.getCurrentItem());
                        if (getService() != null && page != null) {
                            final ChatBuffer bufferItem = getService().getChannel(channelName);
                            if (bufferItem != null && page.adapter != null) {
                                // Messages are taken oldest first, so the page receives them in
                                // arrival order, and the buffer is empty afterwards.
                                while (bufferItem.hasMessages()) {
                                    page.adapter.addMessage(bufferItem.pollOldest());
                                }
                            }
                        }
                    } else {
                        // In fullscreen, draining happens only while the player is gone or the
                        // divider is visible.
                        if (playerContainer.getVisibility() == View.GONE || dividerLayout.getVisibility() == View.VISIBLE) {
                            final ChannelPagerAdapter.ChannelPage page = pagerAdapter.getPage(viewPager.getCurrentItem());
                            if (getService() != null && page != null) {
                                final ChatBuffer bufferItem = getService().getChannel(channelName);
                                if (bufferItem != null && page.adapter != null) {
                                    while (bufferItem.hasMessages()) {
                                        page.adapter.addMessage(bufferItem.pollOldest());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This runs the same two requests and parsing as loadEmotes but never touches the grid. It
     * returns early for a null channel, a detached activity or an already loaded channel. Unlike
     * loadEmotes, it makes no online check.
     */
    public void fetchUserEmotes(final ChatBuffer channel, final String eSet) {
        if (channel!=null) {
            // check content
            if (activity != null && !channel.logging) {

                // Guest accounts have no emotes to fetch
                if (AppSettings.getInstance(activity).getUserName().contains("justinfan")) {
                    return;
                }
                // fetch user id
                HttpRequests.sendFormattedL(AppSettings.getInstance(activity).getUserName(), new ResponseCallback() {

                    @Override
                    public void onResponse(Response response) {
                        InputStream responseStream = null;

                        try {
                            // get content of response
                            responseStream = response.body().byteStream();
                            // get user object from response
                            final UserID user = gson.fromJson(new InputStreamReader(responseStream, "UTF-8"), UserID.class);

                            // get id from user object
                            final String id = user.users.get(0).id;

                            // close stream
                            responseStream.close();

                            if (id != null) {
                                HttpRequests.sendTaggedAlt(id, AppSettings.getInstance(getMainActivity(ChatFragment.this)).getToken(), new ResponseCallback() {

                                    @Override
                                    public void onResponse(Response response) {
                                        InputStream responseStream = null;
                                        JsonReader jsonReader = null;
                                        try {
                                            // tmp array
                                            final List<AuthData> TMP = new ArrayList<>();
                                            // tmp array
                                            final Map<String, String> TMP2 = new ConcurrentHashMap<>();
                                            // array for special chars
                                            final List<AuthData> symbolTmp = new ArrayList<>();
                                            // map of symbol emote code to id
                                            final Map<String, String> userColor = new ConcurrentHashMap<>();
                                            // get content of response
                                            responseStream = response.body().byteStream();

                                            // json reader
                                            jsonReader = new JsonReader(new InputStreamReader(responseStream, "UTF-8"));
                                            jsonReader.setLenient(true);
                                            jsonReader.beginObject();
                                            // Skip the top-level key
                                            jsonReader.nextName();
                                            jsonReader.beginObject();
                                            // one array per emote set
                                            while (jsonReader.hasNext()) {
                                                final String eSet = jsonReader.nextName();

                                                jsonReader.beginArray();
                                                while (jsonReader.hasNext()) {
                                                    jsonReader.beginObject();
                                                    jsonReader.nextName();
                                                    final String emoID = jsonReader.nextString();
                                                    jsonReader.nextName();
                                                    String emoteString = String.valueOf(jsonReader.nextString());


                                                    if (specialCharPattern.matcher(emoteString).find()){

                                                        if (emoteString.contains("\\&lt\\;")) {
                                                            emoteString = emoteString.replace("\\&lt\\;", "\\<");
                                                        }
                                                        if (emoteString.contains("\\&gt\\;")) {
                                                            emoteString = emoteString.replace("\\&gt\\;", "\\>");
                                                        }

                                                        symbolTmp.add(new AuthData(emoID, emoteString, "0"));
                                                        userColor.put(emoteString, emoID);
                                                    } else {
                                                        // add item to TMP array
                                                        TMP.add(new AuthData(emoID, emoteString, eSet));
                                                        // put emote name to key, value to emote id
                                                        TMP2.put(emoteString, emoID);
                                                    }

                                                    jsonReader.endObject();
                                                }
                                                jsonReader.endArray();
                                            }
                                            jsonReader.endObject();
                                            jsonReader.endObject();

                                            // close stream
                                            jsonReader.close();
                                            // close stream
                                            responseStream.close();

                                            if (symbolTmp.size() > 14) {
                                                final Iterator<AuthData> iterator = symbolTmp.iterator();
                                                while (iterator.hasNext()) {
                                                    final AuthData cValue = iterator.next();

                                                    if (StringUtils.indexOfAny(cValue.userId, badgeIds) != -1) {
                                                        iterator.remove();
                                                        for (Map.Entry<String, String> entry : userColor.entrySet()) {
                                                            if(entry.getValue().equalsIgnoreCase(cValue.userId)){
                                                                userColor.remove(entry.getKey());
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // reverse list
                                            Collections.reverse(TMP);
                                            // add array to channel buffer
                                            AppExecutors.mainThread().execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    channel.userColors = userColor;
                                                    channel.emoteMap = TMP2;
                                                    channel.users = TMP;
                                                    channel.users.addAll(symbolTmp);
                                                    channel.pendingUsers = symbolTmp;
                                                    channel.logging = true;
                                                    channel.sortUsers();
                                                }
                                            });
                                            response.close();
                                        } catch (Exception ignored) {
                                        }

                                    }

                                    @Override
                                    public void onFailure(IOException exception) {
                                    }
                                }, getMainActivity(ChatFragment.this));
                            }
                        } catch (Exception ignored) {
                        }

                        response.close();
                    }

                    @Override
                    public void onFailure(IOException exception) {
                    }
                }, activity);

            }
        }
    }

    // Selects the channel and loads its emoticon sets, bits actions, blocked users and badges
private void joinChannel(final String name, final ChatBuffer buffer) {
        // "".equals(name) stops only the empty string. A null name is not rejected here. With no
        // bound service nothing happens at all: there is no selection and no request.
        if ("".equals(name) || buffer == null || getService() == null) return;
        syncChannelSubscriptions();
        buffer.setMode(2);
        getService().setChannelSelected(buffer.getChannel());
        loadChannelAt(pagerAdapter.indexOfChannel(buffer.getChannel()));
        // Without an activity the channel is still marked selected and loaded in the pager. None
        // of the lookups, the posted badge work, fetchChannelInfo or checkHostedChannel run.
        if (activity == null) return;

        // Look up the user's id, then load the user's emoticon sets
        HttpRequests.fetchUser(AppSettings.getInstance(activity).getUserName(), new ResponseCallback() {
            @Override
            public void onFailure(IOException e) {

            }

            @Override
            public void onResponse(Response response) {
                try {
                    // Extract the user id
                    JSONObject idJSON = new JSONObject(response.body().string());
                    // An empty "users" array makes getJSONObject(0) throw. The catch swallows it,
                    // so an unknown user name loads no emoticon sets.
                    final String id = idJSON.getJSONArray("users").getJSONObject(0).getString("_id");
                    if (id != null && getMainActivity(ChatFragment.this) != null) {
                        // Get the user's emoticon sets
                        HttpRequests.sendTagged(id, AppSettings.getInstance(getMainActivity(ChatFragment.this)).getToken(), new ResponseCallback() {
                            @Override
                            public void onFailure(IOException e) {

                            }

                            @Override
                            public void onResponse(Response response) {
                                try {
                                    JSONObject object = new JSONObject(response.body().string());
                                    JSONObject sets = object.getJSONObject("emoticon_sets");
                                    // The key names are joined by printing the JSON array and
                                    // stripping brackets and quotes. For example, names
                                    // ["33","42"] become "33,42", and a single key "0" becomes
                                    // "0". An empty "emoticon_sets" object has no names, so the
                                    // call throws, the catch swallows it, and fetchRecentMessages
                                    // is not reached.
                                    String setId = sets.names().toString().replace("[", "").replace("\"", "").replace("]", "");
                                    buffer.emoteSets =
                                    setId;
                                    fetchUserEmotes(buffer, setId);
                                } catch (Exception ignored) {
                                }
                                // Closing after the try means the response is released whether
                                // parsing succeeded or the catch swallowed an error.
                                response.close();
                            }
                        }, getMainActivity(ChatFragment.this));
                    }
                } catch (Exception ignored) {
                }
                // Runs whether or not the nested request was started, so this response is always
                // released.
                response.close();
            }
        }, activity);

        // Look up the channel's user
        HttpRequests.fetchUser(buffer.getEncodedChannel(), new ResponseCallback() {
            @Override
            public void onFailure(IOException e) {

            }

            @Override
            public void onResponse(Response response) {
                try {
                    JSONObject idJSON = new JSONObject(response.body().string());
                    JSONObject json = idJSON.getJSONArray("users").getJSONObject(0);
                    String id = json.getString("_id");
                    final String displayName = json.getString("display_name");
                    String logoURL = json.getString("logo");
                    if (logoURL != null) {
                        buffer.displayName = logoURL;
                        // The topic update runs on the app executor rather than on the network
                        // callback. The pager entry is then reloaded at the channel's current
                        // index, looked up again at run time.
                        AppExecutors.executor().execute(new Runnable() {
                            @Override
                            public void run() {
                                if (displayName != null) {
                                    // Spaces are removed from the display name. For example, "Some
                                    // Name" is stored as "SomeName".
                                    buffer.channelTopic = displayName.replace(" ", "");
                                    loadChannelAtIndex(ChatFragment.this, getPagerAdapter(ChatFragment.this).indexOfChannel(buffer.getChannel()));
                                }
                            }
                        });
                    }
                    if (id != null) {
                        // Get the channel's bits actions
                        HttpRequests.sendPrefixed(id, new ResponseCallback() {
                            @Override
                            public void onFailure(IOException e) {

                            }

                            @Override
                            public void onResponse(Response response) {
                                try {
                                    InputStream stream = response.body().byteStream();
                                    // This Gson instance only fills fields marked with @Expose.
                                    // Any BitsActions field without that annotation stays at its
                                    // default after parsing.
                                    BitsActions bits = getGson(ChatFragment.this).fromJson(new InputStreamReader(stream, "UTF-8"), BitsActions.class);
                                    if (bits != null) {
                                        // Builds one alternation of every cheer prefix in both its
                                        // given and lower-case spelling. For example, prefixes
                                        // "Abc" and "Xyz" give
                                        // (^|\s|\b)(Abc|abc|Xyz|xyz)(\d+)(\s|$), which matches
                                        // "abc100 " with the amount 100 in group 3.
                                        StringBuilder b = new StringBuilder("(^|\\s|\\b)" + "(");
                                        if (bits.actions != null) {
                                            for (int i = 0; i < bits.actions.size(); i++) {
                                                b.append(bits.actions.get(i).prefix).append("|");
                                                // The pattern is compiled case-sensitively, so only
                                                // the given spelling and its lower-case form match.
                                                // A mixed spelling such as "aBc100" does not.
                                                b.append(bits.actions.get(i).prefix.toLowerCase()).append("|");
                                            }
                                            // Drops the "|" left after the last prefix, so the
                                            // group closes cleanly before ")(\d+)".
                                            b.deleteCharAt(b.length() - 1);
                                            b.append(")(\\d+)(\\s|$)");
                                            // The pattern and the actions are stored on the buffer
                                            // before setFilterPattern is called, so both are
                                            // already set when the fragment receives the pattern.
                                            buffer.cheerPattern = Pattern.compile(b.toString());
                                            buffer.bitsActions = bits;
                                            setFilterPattern(ChatFragment.this, buffer.cheerPattern);
                                        }

                                    }
                                } catch (Exception ignored) {
                                }
                                response.close();
                            }
                        }, getMainActivity(ChatFragment.this));
                    }

                } catch (Exception ignored) {
                }
                response.close();
            }
        }, activity);

        // Fetch the user's blocked users
        HttpRequests.fetchUser(AppSettings.getInstance(activity).getUserName(), new ResponseCallback() {
            @Override
            public void onFailure(IOException e) {

            }

            @Override
            public void onResponse(Response response) {
                try {
                    // Extract the user id
                    JSONObject idJSON = new JSONObject(response.body().string());
                    final String id = idJSON.getJSONArray("users").getJSONObject(0).getString("_id");
                    if (id != null) {
                        // Get the blocked users
                        HttpRequests.sendIfSet(id, AppSettings.getInstance(getActivity()).getToken(), new ResponseCallback() {
                            @Override
                            public void onFailure(IOException e) {

                            }

                            @Override
                            public void onResponse(Response response) {
                                // The names go into a HashSet, so duplicates collapse. If any
                                // entry lacks "user" or "name", the exception skips
                                // setBlockedNames for the whole response, not just that entry.
                                ArrayList<String> blockedNames = new ArrayList<>();
                                try {
                                    JSONObject blocksJSON = new JSONObject(response.body().string());
                                    JSONArray names = blocksJSON.getJSONArray("blocks");
                                    if (names != null) {
                                        for (int i = 0; i < names.length(); i++) {
                                            blockedNames.add(names.getJSONObject(i).getJSONObject("user").getString("name"));
                                        }
                                        updateBlockedNames(ChatFragment.this, new HashSet<>(blockedNames));
                                    }
                                } catch (Exception ignored) {
                                }
                                response.close();
                            }
                        }, getMainActivity(ChatFragment.this));
                    }
                } catch (Exception ignored) {
                }
                response.close();
            }
        }, activity);

        // The work is posted to the pager's view queue so that setCurrentItem and the badge
        // requests start on the UI thread after the current pass.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                getPager(ChatFragment.this).setCurrentItem(getPagerAdapter(ChatFragment.this).indexOfChannel(buffer.getChannel()));
                // The badge size follows the chat font size: font size times 1.1, truncated to
                // whole dp, then converted to pixels. For example, font size 14 gives 15.4, which
                // becomes 15 dp before conversion. Every badge drawable below is sized to this
                // square.
                final int iconDim = DisplayUtils.dpToPx(getMainActivity(ChatFragment.this), (int) (AppSettings.getInstance(getMainActivity(ChatFragment.this)).getFontSize() * 1.1));
                HttpRequests.fetchUser(buffer.getEncodedChannel(), new ResponseCallback() {
                    @Override
                    public void onFailure(IOException e) {

                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            // Extract the user id
                            JSONObject idJSON = new JSONObject(response.body().string());
                            final String id = idJSON.getJSONArray("users").getJSONObject(0).getString("_id");
                            if (id != null) {
                                // Get badges
                                HttpRequests.fetchBadgeSets(id, new ResponseCallback() {
                                    @Override
                                    public void onFailure(IOException e) {

                                    }

                                    @Override
                                    public void onResponse(Response response) {
                                        try {
                                            HashMap<Integer, String> iconMap = new HashMap<>();
                                            HashMap<Integer, String> buttonMap = new HashMap<>();
                                            JSONObject object = new JSONObject(response.body().string());
                                            JSONObject badge_sets = object.getJSONObject("badge_sets");
                                            JSONObject bitIconVersions = null;
                                            JSONObject subVersions = null;
                                            if (badge_sets != null) {
                                                JSONObject bits = null;
                                                try {
                                                    bits = badge_sets.getJSONObject("bits");
                                                } catch (Exception ex) {
                                                }
                                                // A missing "bits" set is tolerated by the inner
                                                // catch. A missing "subscriber" set throws to the
                                                // outer catch instead, which skips every badge from
                                                // this response, bits badges included.
                                                subVersions = badge_sets.getJSONObject("subscriber");
                                                bitIconVersions = bits;

                                            }
                                            JSONObject versions = null;
                                            if (subVersions != null || bitIconVersions != null) {
                                                versions = subVersions != null ? subVersions.getJSONObject("versions") : null;
                                                JSONObject bitIconMap = bitIconVersions != null ? bitIconVersions.getJSONObject("versions") : null;
                                                // Only the version keys listed here are copied, each
                                                // with its "image_url_4x" URL. Any other version key
                                                // in the response is ignored, and a listed key with
                                                // no object is simply absent from the map.
                                                if (bitIconMap != null) {
                                                    // Get 1000+
                                                    if (bitIconMap.optJSONObject("1000") != null)
                                                        buttonMap.put(1000, bitIconMap.getJSONObject("1000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("5000") != null)
                                                        buttonMap.put(5000, bitIconMap.getJSONObject("5000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("10000") != null)
                                                        buttonMap.put(10000, bitIconMap.getJSONObject("10000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("25000") != null)
                                                        buttonMap.put(25000, bitIconMap.getJSONObject("25000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("50000") != null)
                                                        buttonMap.put(50000, bitIconMap.getJSONObject("50000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("75000") != null)
                                                        buttonMap.put(75000, bitIconMap.getJSONObject("75000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("100000") != null)
                                                        buttonMap.put(100000, bitIconMap.getJSONObject("100000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("200000") != null)
                                                        buttonMap.put(200000, bitIconMap.getJSONObject("200000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("300000") != null)
                                                        buttonMap.put(300000, bitIconMap.getJSONObject("300000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("400000") != null)
                                                        buttonMap.put(400000, bitIconMap.getJSONObject("400000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("500000") != null)
                                                        buttonMap.put(500000, bitIconMap.getJSONObject("500000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("600000") != null)
                                                        buttonMap.put(600000, bitIconMap.getJSONObject("600000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("700000") != null)
                                                        buttonMap.put(700000, bitIconMap.getJSONObject("700000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("800000") != null)
                                                        buttonMap.put(800000, bitIconMap.getJSONObject("800000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("900000") != null)
                                                        buttonMap.put(900000, bitIconMap.getJSONObject("900000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("1000000") != null)
                                                        buttonMap.put(1000000, bitIconMap.getJSONObject("1000000").getString("image_url_4x"));
                                                }
                                            }
                                            JSONObject subscriberVersions = versions != null ? versions : null;
                                            if (subscriberVersions != null) {
                                                // Get 0+
                                                if (subscriberVersions.optJSONObject("0") != null)
                                                    iconMap.put(0, subscriberVersions.getJSONObject("0").getString("image_url_4x"));
                                                if (subscriberVersions.optJSONObject("3") != null)
                                                    iconMap.put(3, subscriberVersions.getJSONObject("3").getString("image_url_4x"));
                                                if (subscriberVersions.optJSONObject("6") != null)
                                                    iconMap.put(6, subscriberVersions.getJSONObject("6").getString("image_url_4x"));
                                                if (subscriberVersions.optJSONObject("12") != null)
                                                    iconMap.put(12, subscriberVersions.getJSONObject("12").getString("image_url_4x"));
                                                if (subscriberVersions.optJSONObject("24") != null)
                                                    iconMap.put(24, subscriberVersions.getJSONObject("24").getString("image_url_4x"));
                                                if (subscriberVersions.optJSONObject("36") != null)
                                                    iconMap.put(36, subscriberVersions.getJSONObject("36").getString("image_url_4x"));
                                                if (subscriberVersions.optJSONObject("48") != null)
                                                    iconMap.put(48, subscriberVersions.getJSONObject("48").getString("image_url_4x"));
                                                if (subscriberVersions.optJSONObject("60") != null)
                                                    iconMap.put(60, subscriberVersions.getJSONObject("60").getString("image_url_4x"));
                                                if (subscriberVersions.optJSONObject("72") != null)
                                                    iconMap.put(72, subscriberVersions.getJSONObject("72").getString("image_url_4x"));
                                                if (subscriberVersions.optJSONObject("84") != null)
                                                    iconMap.put(84, subscriberVersions.getJSONObject("84").getString("image_url_4x"));
                                                if (subscriberVersions.optJSONObject("96") != null)
                                                    iconMap.put(96, subscriberVersions.getJSONObject("96").getString("image_url_4x"));
                                            }
                                            // Get bit icons
                                            if (buttonMap.size() > 0) {
                                                // Each badge loads inside its own try, so one failed
                                                // download skips only that badge. The iteration
                                                // order of the HashMap is unspecified, so badges may
                                                // be set in any order.
                                                for (int i : buttonMap.keySet()) {
                                                    try {
                                                        Bitmap bitmap = Glide.with(getMainActivity(ChatFragment.this)).asBitmap().load(buttonMap.get(i)).submit().get();
                                                        if (bitmap != null) {
                                                            Drawable d = new BitmapDrawable(getMainActivity(ChatFragment.this).getResources(), bitmap);
                                                            // Bounds are set explicitly because a BitmapDrawable
                                                            // otherwise takes the bitmap's own pixel size. Here
                                                            // every badge is drawn as an iconDim-by-iconDim
                                                            // square.
                                                            d.setBounds(0, 0, iconDim, iconDim);
                                                            // Every key put into buttonMap above has a matching
                                                            // case. A new version key needs an entry in both
                                                            // places to reach the buffer.
                                                            switch (i) {
                                                                case 1000:
                                                                    buffer.setSmileyG(d);
                                                                    break;
                                                                case 5000:
                                                                    buffer.setSmileyH(d);
                                                                    break;
                                                                case 10000:
                                                                    buffer.setSmileyI(d);
                                                                    break;
                                                                case 25000:
                                                                    buffer.setSmileyJ(d);
                                                                    break;
                                                                case 50000:
                                                                    buffer.setSmileyK(d);
                                                                    break;
                                                                case 75000:
                                                                    buffer.setSmileyL(d);
                                                                    break;
                                                                case 100000:
                                                                    buffer.setSmileyM(d);
                                                                    break;
                                                                case 200000:
                                                                    buffer.setSmileyN(d);
                                                                    break;
                                                                case 300000:
                                                                    buffer.setSmileyO(d);
                                                                    break;
                                                                case 400000:
                                                                    buffer.setSmileyP(d);
                                                                    break;
                                                                case 500000:
                                                                    buffer.setSmileyQ(d);
                                                                    break;
                                                                case 600000:
                                                                    buffer.setSmileyR(d);
                                                                    break;
                                                                case 700000:
                                                                    buffer.setSmileyS(d);
                                                                    break;
                                                                case 800000:
                                                                    buffer.setSmileyT(d);
                                                                    break;
                                                                case 900000:
                                                                    buffer.setSmileyU(d);
                                                                    break;
                                                                case 1000000:
                                                                    buffer.setSmileyV(d);
                                                                    break;
                                                            }
                                                        }
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            }
                                            if (iconMap.size() > 0) {
                                                for (int i : iconMap.keySet()) {
                                                    try {
                                                        Bitmap bitmap = Glide.with(getMainActivity(ChatFragment.this)).asBitmap().load(iconMap.get(i)).submit().get();
                                                        if (bitmap != null) {
                                                            Drawable d = new BitmapDrawable(getMainActivity(ChatFragment.this).getResources(), bitmap);
                                                            d.setBounds(0, 0, iconDim, iconDim);
                                                            // Every key put into iconMap above has a matching
                                                            // case. A new version key needs an entry in both
                                                            // places.
                                                            switch (i) {
                                                                case 0:
                                                                    buffer.setIconU(d);
                                                                    break;
                                                                case 3:
                                                                    buffer.setIconV(d);
                                                                    break;
                                                                case 6:
                                                                    buffer.setIconW(d);
                                                                    break;
                                                                case 12:
                                                                    buffer.setIconX(d);
                                                                    break;
                                                                case 24:
                                                                    buffer.setIconY(d);
                                                                    break;
                                                                case 36:
                                                                    buffer.setIconZ(d);
                                                                    break;
                                                                case 48:
                                                                    buffer.setSmileyA(d);
                                                                    break;
                                                                case 60:
                                                                    buffer.setSmileyB(d);
                                                                    break;
                                                                case 72:
                                                                    buffer.setSmileyC(d);
                                                                    break;
                                                                case 84:
                                                                    buffer.setSmileyD(d);
                                                                    break;
                                                                case 96:
                                                                    buffer.setSmileyE(d);
                                                                    break;
                                                            }
                                                        }
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            }
                                        } catch (Exception ignored) {
                                        }
                                        response.close();
                                    }
                                }, getMainActivity(ChatFragment.this));
                            }
                        } catch (IOException | JSONException exception) {
                        }
                        response.close();
                    }
                }, getMainActivity(ChatFragment.this));
                // Get the channel's subscriber badge image
                HttpRequests.fetchUser(buffer.getEncodedChannel(), new ResponseCallback() {
                    @Override
                    public void onFailure(IOException e) {

                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            // Extract the user id
                            JSONObject idJSON = new JSONObject(response.body().string());
                            final String id = idJSON.getJSONArray("users").getJSONObject(0).getString("_id");
                            if (id != null) {
                                // Get the subscriber badge
                                HttpRequests.fetchChannelBadges(id, new ResponseCallback() {
                                    @Override
                                    public void onFailure(IOException e) {

                                    }

                                    @Override
                                    public void onResponse(Response response) {
                                        try {
                                            JSONObject object = new JSONObject(response.body().string());
                                            // A response without a "subscriber" object or its
                                            // "image" field throws to the catch, so no subscriber
                                            // badge is set.
                                            JSONObject subscriberObject = object.getJSONObject("subscriber");
                                            String imageHref = subscriberObject.getString("image");
                                            Bitmap bitmap = Glide.with(getMainActivity(ChatFragment.this)).asBitmap().load(imageHref).submit().get();
                                            if (bitmap != null) {
                                                Drawable d1 = new BitmapDrawable(getMainActivity(ChatFragment.this).getResources(), bitmap);
                                                d1.setBounds(0, 0, iconDim, iconDim);
                                                buffer.setSmileyF(d1);
                                            }
                                        } catch (Exception ignored) {
                                        }
                                        response.close();
                                    }
                                }, getMainActivity(ChatFragment.this));
                            }
                        } catch (Exception ignored) {
                        }
                        response.close();
                    }
                }, getMainActivity(ChatFragment.this));
            }
        });
        // These run at once, without waiting for any of the requests above. The callbacks may
        // complete later and in any order, and each one writes to the buffer independently.
        fetchChannelInfo(pagerAdapter.indexOfChannel(buffer.getChannel()));
        checkHostedChannel(buffer.getEncodedChannel());
    }

    public boolean autoCompleteReady;

    public void updateAutoComplete(ChatBuffer buffer) {
        // When auto-complete is switched off nothing runs, and whatever suggestion adapter the
        // input already has stays in place.
        if (AppSettings.getInstance(getActivity()).isAutoComplete()) {
            try {
                if (chatInput == null && rootView != null) {
                    chatInput = rootView.findViewById(org.telnovik.R.id.input);
                    chatInput.setChatFragment(this);
                }
                // The list is built off the main thread because it copies every emote map and
                // chatter list; only the final adapter swap goes back to the main thread.
                AppExecutors.background().execute(new Runnable() {
                    @Override
                    public void run() {
                        List<String> list = new ArrayList<>();

                        if (buffer != null) {
                            if (AppSettings.getInstance(getActivity()).isAutoCompleteEmotes()) {
                                // ConcurrentHashMap rejects null keys and values. Such an entry
                                // throws, the catch swallows it, and any maps not yet merged are
                                // left out. Duplicate names across the maps collapse to one key.
                                Map<String, String> map = new ConcurrentHashMap<>();
                                try {
                                    if (buffer.highlightMap != null && buffer.highlightMap.size() > 0) {
                                        map.putAll(buffer.highlightMap);
                                    }
                                    if (buffer.mutedMap != null && buffer.mutedMap.size() > 0) {
                                        map.putAll(buffer.mutedMap);
                                    }
                                    if (buffer.emoteMap != null && buffer.emoteMap.size() > 0) {
                                        map.putAll(buffer.emoteMap);
                                    }
                                } catch (Exception ignored) {
                                }
                                // Only the keys become suggestions, and their order is not defined
                                // by the map.
                                List<String> l = new ArrayList<>(map.keySet());
                                list.addAll(l);
                            }

                            Chatters chatters = buffer.chatters;
                            // A chatter count of zero skips every name, even if the role lists
                            // hold entries.
                            if (chatters != null && chatters.chatterCount > 0L) {
                                try {
                                    // Chatter names are suggested as @mentions when enabled
                                    if (AppSettings.getInstance(getMainActivity(ChatFragment.this)).isAutoCompleteAt()) {
                                        // Suggestions follow this group order: admins, global
                                        // mods, moderators, staff, viewers.
                                        if (buffer.chatters.chatters.admins != null && buffer.chatters.chatters.admins.size() > 0) {
                                            for (int i = 0; i < buffer.chatters.chatters.admins.size(); i++) {
                                                list.add("@" + buffer.chatters.chatters.admins.get(i));
                                            }
                                        }
                                        if (buffer.chatters.chatters.globalMods != null && buffer.chatters.chatters.globalMods.size() > 0) {
                                            for (int i = 0; i < buffer.chatters.chatters.globalMods.size(); i++) {
                                                list.add("@" + buffer.chatters.chatters.globalMods.get(i));
                                            }
                                        }
                                        if (buffer.chatters.chatters.moderators != null && buffer.chatters.chatters.moderators.size() > 0) {
                                            for (int i = 0; i < buffer.chatters.chatters.moderators.size(); i++) {
                                                list.add("@" + buffer.chatters.chatters.moderators.get(i));
                                            }
                                        }
                                        if (buffer.chatters.chatters.staff != null && buffer.chatters.chatters.staff.size() > 0) {
                                            for (int i = 0; i < buffer.chatters.chatters.staff.size(); i++) {
                                                list.add("@" + buffer.chatters.chatters.staff.get(i));
                                            }
                                        }
                                        if (buffer.chatters.chatters.viewers != null && buffer.chatters.chatters.viewers.size() > 0) {
                                            for (int i = 0; i < buffer.chatters.chatters.viewers.size(); i++) {
                                                list.add("@" + buffer.chatters.chatters.viewers.get(i));
                                            }
                                        }
                                    } else {
                                        // A null role list makes addAll throw. The catch keeps the
                                        // names already added but drops the groups after it.
                                        list.addAll(buffer.chatters.chatters.admins);
                                        list.addAll(buffer.chatters.chatters.globalMods);
                                        list.addAll(buffer.chatters.chatters.moderators);
                                        list.addAll(buffer.chatters.chatters.staff);
                                        list.addAll(buffer.chatters.chatters.viewers);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }

                        try {
                            // Commands are added even when the buffer is null, so they are always
                            // offered.
                            Collections.addAll(list, getChatCommands(ChatFragment.this));

                            // The adapter is never given an empty list; a single blank entry
                            // stands in when nothing was gathered.
                            if (list.size() == 0) {
                                list.add("");
                            }

                            // Views and adapters may only be touched on the main thread, so the
                            // finished list is posted there.
                            AppExecutors.mainThread().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The fragment may have lost its activity while the list
                                        // was being built; in that case the update is dropped.
                                        if (getMainActivity(ChatFragment.this) != null) {
                                            // A new adapter replaces the old one on each call, so
                                            // earlier suggestions are not merged in.
                                            setSuggestionAdapter(ChatFragment.this, new ArrayAdapter<>(getMainActivity(ChatFragment.this), android.R.layout.simple_list_item_1, list));
                                            getInputField(ChatFragment.this).setTokenizer(new SpaceTokenizer());
                                            getInputField(ChatFragment.this).setAdapter(getSuggestionAdapter(ChatFragment.this));
                                            // Suggestions appear only after two characters of a
                                            // space-separated token are typed.
                                            getInputField(ChatFragment.this).setThreshold(2);
                                            getSuggestionAdapter(ChatFragment.this).notifyDataSetChanged();
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                        } catch (Exception ignored) {
                        }
                    }
                });
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Posts to the main thread, so callers may run on any thread.
     */
    public void updateMessages(List<AuthData> emotes) {
        AppExecutors.mainThread().execute(new Runnable() {
            @Override
            public void run() {
                if (getBadgeAdapter(ChatFragment.this) != null) {
                    getBadgeAdapter(ChatFragment.this).setEmotes(emotes);
                }
                // Invalidating and forcing a layout makes the grid redraw and re-measure for the
                // new emote set.
                getEmoteGridView(ChatFragment.this).invalidate();
                getEmoteGridView(ChatFragment.this).forceLayout();

                getLoadingLayout(ChatFragment.this).setVisibility(View.GONE);
            }
        });
    }
	public boolean emoteSheetOpen;

	public Long roomId;
	public String channelDisplayName;

	// Finds the chat input, its buttons and the emote grids, applies the theme colors and sets their listeners
	@SuppressLint("ClickableViewAccessibility")
	private void setupEmoteViews(View view) {
		// Each view is looked up only while its field is null, so later calls keep using the views
		// found on the first call.
		if (chatInput == null) {
			chatInput = view.findViewById(R.id.input);
			chatInput.setChatFragment(this);
		}
		if (loadingLayout == null) {
			loadingLayout = view.findViewById(R.id.emote_loading_panel);
			// The loading panel starts visible. On the first call emoteGrid is still null, so the
			// check below leaves the panel showing.
			loadingLayout.setVisibility(View.VISIBLE);
		}
		// Hide the emote loading screen
		if (emoteGrid != null && emoteGrid.getCount() > 0) {
			loadingLayout.setVisibility(View.GONE);
		}
		// The view is looked up again if its drawable has been cleared, not only when the field is
		// null.
		if (emoteIcon == null || emoteIcon.getDrawable() == null) {
			emoteIcon = view.findViewById(R.id.emoticonsButton);
			Drawable emoteIconDrawable = activity.getResources().getDrawable(R.drawable.emote_menu_button);
			if (emoteIconDrawable != null) {
				if (MainActivity.amoledTheme) {
					emoteIconDrawable.setColorFilter(activity.getResources().getColor(R.color.dark_theme_text_color), PorterDuff.Mode.SRC_ATOP);
					emoteIcon.setImageDrawable(emoteIconDrawable);
				} else if (AppSettings.getInstance(activity).isUseDarkTheme()) {
					emoteIconDrawable.setColorFilter(activity.getResources().getColor(R.color.dark_theme_text_color), PorterDuff.Mode.SRC_ATOP);
					emoteIcon.setImageDrawable(emoteIconDrawable);
				} else {
					emoteIconDrawable.setColorFilter(AppSettings.getInstance(activity).getThemeColor(), PorterDuff.Mode.SRC_ATOP);
					emoteIcon.setImageDrawable(emoteIconDrawable);
				}
			}
		}
		if (historyButton == null || historyButton.getDrawable() == null) {
			historyButton = view.findViewById(R.id.historyButton);
			Drawable historyButtonDrawable = activity.getResources().getDrawable(R.drawable.baseline_history_white_36);
			if (historyButtonDrawable != null) {
				if (MainActivity.amoledTheme) {
					// The filter is set on the ImageView rather than on the drawable, so it still
					// applies after setImageDrawable replaces the image.
					historyButton.setColorFilter(activity.getResources().getColor(R.color.dark_theme_text_color), PorterDuff.Mode.SRC_ATOP);
					historyButton.setImageDrawable(historyButtonDrawable);
				} else if (AppSettings.getInstance(activity).isUseDarkTheme()) {
					historyButton.setColorFilter(activity.getResources().getColor(R.color.dark_theme_text_color), PorterDuff.Mode.SRC_ATOP);
					historyButton.setImageDrawable(historyButtonDrawable);
				} else {
					historyButton.setColorFilter(AppSettings.getInstance(activity).getThemeColor(), PorterDuff.Mode.SRC_ATOP);
					historyButton.setImageDrawable(historyButtonDrawable);
				}
			}
		}
		if (sendButton == null || sendButton.getDrawable() == null) {
			sendButton = view.findViewById(R.id.sendButton);
			Drawable tempbutton = activity.getResources().getDrawable(R.drawable.input_send);
			Drawable tempbutton2 = activity.getResources().getDrawable(R.drawable.input_circle_normal);
			// Only the circle background is tinted; the send icon keeps its own colors.
			if (tempbutton2 != null) {
				if (AppSettings.getInstance(activity).isUseDarkTheme()) {
					tempbutton2.setColorFilter(getResources().getColor(R.color.dark_theme_text_color), PorterDuff.Mode.SRC_ATOP);
				} else {
					tempbutton2.setColorFilter(AppSettings.getInstance(activity).getThemeColor(), PorterDuff.Mode.SRC_ATOP);
				}
				// This runs after the dark-theme branch, so the AMOLED tint replaces whichever
				// tint was set there.
				if (MainActivity.amoledTheme) {
					tempbutton2.setColorFilter(getResources().getColor(R.color.dark_theme_text_color), PorterDuff.Mode.SRC_ATOP);
				}
				sendButton.setBackground(tempbutton2);
			}
			if (tempbutton != null) {
				sendButton.setImageDrawable(tempbutton);
			}
		}

		if (inputLayout == null) {
			inputLayout = view.findViewById(R.id.inputLayout);
			if (AppSettings.getInstance(activity).isUseDarkTheme()) {
				inputLayout.setBackgroundColor(activity.getResources().getColor(R.color.dark_theme_background_color));
			}
			// Set after the dark background, so AMOLED black takes precedence when both apply.
			if (MainActivity.amoledTheme) {
				inputLayout.setBackgroundColor(activity.getResources().getColor(R.color.mchat_black));
			}
		}

		if (AppSettings.getInstance(activity).isUseDarkTheme()) {
			chatInput.setHintTextColor(activity.getResources().getColor(R.color.dark_theme_hint_text));
		} else if (MainActivity.amoledTheme) {
			chatInput.setHintTextColor(activity.getResources().getColor(R.color.dark_theme_hint_text));
		} else {
			chatInput.setHintTextColor(activity.getResources().getColor(R.color.mchat_grey));
		}
		chatInput.setOnKeyListener(keyListener);
		chatInput.setTextSize(AppSettings.getInstance(activity).getFontSize());
		// No fullscreen and no extract UI keep the chat visible while typing in landscape. The
		// flags are ORed into the existing IME options.
		chatInput.setImeOptions(chatInput.getImeOptions() | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
		chatInput.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_CLASS_TEXT);
		chatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A username containing "justinfan" is treated as not logged in. Every input
				// handler here shows the login toast for it instead of acting. Toast failures are
				// swallowed.
				if (AppSettings.getInstance(getMainActivity(ChatFragment.this)).getUserName().contains("justinfan")) {
					try {
						if (getMainActivity(ChatFragment.this) != null && !getMainActivity(ChatFragment.this).isFinishing()) {
							MessageToast.show(getMainActivity(ChatFragment.this), getString(R.string.please_login_before), 0, 4);
						}
					} catch (Exception e) {
					}
				}
				// Returning false leaves the editor action unconsumed, so it is passed on to the
				// default handling. This listener never sends a message itself.
				return false;
			}
		});

		if (bottomPanel2 == null || emoteGrid == null) {
			bottomPanel2 = view.findViewById(R.id.twitch_emoticons_section);
			emoteGrid = view.findViewById(R.id.bttv_grid);
			badgeGrid = view.findViewById(R.id.ffz_grid);
			cheerGrid = view.findViewById(R.id.fav_grid);
			// This grid reads its items from getBadgeAdapter, whose adapter is set on emoteGrid
			// further down. Every item must be an AuthData.
			emoteGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A trailing space separates the next emote code from this one.
					getInputField(ChatFragment.this).append(((AuthData) getBadgeAdapter(ChatFragment.this).getItem(position)).code + " ");
				}
			});
			emoteGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					AppSettings.getInstance(getMainActivity(ChatFragment.this)).addFavoriteEmote(((AuthData) getBadgeAdapter(ChatFragment.this).getItem(position)).code);
					getSuggestionHelper(ChatFragment.this).refresh();
					return true;
				}
			});
			// This grid reads its items from getEmoteAdapter, matching the EmoteAdapter set on
			// badgeGrid further down.
			badgeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					getInputField(ChatFragment.this).append(((AuthData) getEmoteAdapter(ChatFragment.this).getItem(position)).code + " ");
				}
			});
			badgeGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					AppSettings.getInstance(getMainActivity(ChatFragment.this)).addFavoriteEmote(((AuthData) getEmoteAdapter(ChatFragment.this).getItem(position)).code);
					getSuggestionHelper(ChatFragment.this).refresh();
					return true;
				}
			});
			cheerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// When this check on the favorite's text passes, the text is appended
						// unchanged. Otherwise it is treated as a regex.
						if (StringUtils.isAlphanumeric(getSuggestionHelper(ChatFragment.this).getItem(position).toString())) {
							getInputField(ChatFragment.this).append(getSuggestionHelper(ChatFragment.this).getItem(position) + " ");
						} else {
							// The favorite is a pattern: insert every emoticon code it matches
							Pattern pattern = Pattern.compile(getSuggestionHelper(ChatFragment.this).getItem(position).toString());
							for (String _emoticon : getSmileyCodes(ChatFragment.this)) {
								if (pattern.matcher(_emoticon).matches()) {
									getInputField(ChatFragment.this).append(_emoticon + " ");
								}
							}
						}
					} catch (Exception e) {
						// An invalid regex, or any other exception in the block above, falls back
						// to appending the favorite text as it is.
						getInputField(ChatFragment.this).append(getSuggestionHelper(ChatFragment.this).getItem(position) + " ");
					}
				}
			});
			cheerGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					String itemToAdd = getSuggestionHelper(ChatFragment.this).getItem(position).toString();
					AppSettings.getInstance(getMainActivity(ChatFragment.this)).removeFavoriteEmote(itemToAdd);
					getSuggestionHelper(ChatFragment.this).refresh();
					return true;
				}
			});
		}

		final int emoteSize;
		// Settings above 18 use twice the emote size. Anything 18 or below gets a fixed 18 dp
		// times 2.4. If dpToPx gives 36 px for 18 dp, the column is 86 px, because the cast drops
		// the 0.4. With the same scale, a setting of 24 gives 48 × 2 = 96 px.
		if (AppSettings.getInstance(activity).getEmoteSize() > 18) {
			emoteSize = DisplayUtils.dpToPx(activity, AppSettings.getInstance(activity).getEmoteSize()) * 2;
		} else {
			emoteSize = (int) (DisplayUtils.dpToPx(activity, 18) * 2.4);
		}
		emoteGrid.setColumnWidth(emoteSize);
		badgeGrid.setColumnWidth(emoteSize);
		cheerGrid.setColumnWidth(emoteSize);

		if (emoteHowToText == null) {
			emoteHowToText = view.findViewById(R.id.emotehowto_text_view);
			if (!MainActivity.amoledTheme) {
				emoteHowToText.setTextColor(AppSettings.getInstance(activity).getThemeColor());
			} else {
				emoteHowToText.setTextColor(activity.getResources().getColor(R.color.white));
			}
		}

		if (statusText == null) {
			statusText = view.findViewById(R.id.emotehow_enable);
			statusText.setTextColor(AppSettings.getInstance(activity).getThemeColor());
			statusText.setVisibility(View.GONE);
		}
		// This check runs before the adapter is created. On the first call the loading panel stays
		// visible; on later calls it is hidden.
		if (badgeAdapter != null) {
			loadingLayout.setVisibility(View.GONE);
		}

		if (badgeAdapter == null) {
			badgeAdapter = new EmoteGridAdapter(activity);
			emoteGrid.setAdapter(badgeAdapter);
		}

		if (channelInfo == null) {
			channelInfo = new EmoteAdapter(activity);
			badgeGrid.setAdapter(channelInfo);
		}

		// chatLoader wraps both emote adapters, so they must be created above first. The twitch
		// source is attached only if adapterHolder was set before this call.
		if (chatLoader == null) {
			chatLoader = new EmoteSuggestionAdapter(badgeAdapter, channelInfo, activity);
			cheerGrid.setAdapter(chatLoader);
			chatLoader.refresh();
			if (adapterHolder != null) {
				chatLoader.setTwitchSource(adapterHolder);
			}
		}

		if (bottomPanel == null) {
			bottomPanel = view.findViewById(R.id.line_horizontal);
			bottomPanel.setPadding(0, 0, 0, 0);
			GradientDrawable border = new GradientDrawable();
			border.setShape(GradientDrawable.RECTANGLE);
			final float scale = activity.getResources().getDisplayMetrics().density;
			// GradientDrawable takes corner radii as x and y pairs, in the order top-left,
			// top-right, bottom-right, bottom-left. Only the top corners are rounded, by 5 dp
			// each. At density 3 that is 15 px.
			float[] radii = new float[8];
			radii[0] = 5 * scale;
			radii[1] = 5 * scale;
			radii[2] = 5 * scale;
			radii[3] = 5 * scale;
			radii[4] = 0;
			radii[5] = 0;
			radii[6] = 0;
			radii[7] = 0;
			border.setCornerRadii(radii);
			border.setColor(AppSettings.getInstance(activity).getThemeColor());
			bottomPanel.setBackground(border);
		}

		// closeIcon is not looked up in this method, so it must already be assigned before this
		// method runs.
		closeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChannelPagerAdapter channelPageAdapter = getPagerAdapter(ChatFragment.this);
				// getPageAdapter can return null for the current page. In that case the overlay
				// stays and nothing is flushed.
				ChatMessageAdapter messageAdapter = channelPageAdapter.getPageAdapter(getPager(ChatFragment.this).getCurrentItem());
				if (messageAdapter != null) {
					hideOverlayButton();
					messageAdapter.unholdAndFlush();
				}
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppSettings.getInstance(getMainActivity(ChatFragment.this)).getUserName().contains("justinfan")) {
					if (getMainActivity(ChatFragment.this) != null && !getMainActivity(ChatFragment.this).isFinishing()) {
						try {
							MessageToast.show(getMainActivity(ChatFragment.this), getString(R.string.please_login_before), 0, 4);
						} catch (Exception e) {
						}
					}
				} else {
					// The text is read and sent before TextKeyListener.clear empties the field.
					sendMessage(getInputField(ChatFragment.this).getText().toString(), false);
					TextKeyListener.clear(getInputField(ChatFragment.this).getText());
					if (AppSettings.getInstance(getMainActivity(ChatFragment.this)).isKeyboard()) {
						InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (lManager != null) {
							lManager.hideSoftInputFromWindow(getInputField(ChatFragment.this).getWindowToken(), 0);
						}
					}
					// The cursor is hidden after sending. Touching the input shows it again.
					getInputField(ChatFragment.this).setCursorVisible(false);
					if (getSuggestionsLayout(ChatFragment.this).getVisibility() == View.VISIBLE) {
						getSuggestionsLayout(ChatFragment.this).setVisibility(View.GONE);
					}
				}
			}
		});

		historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppSettings.getInstance(getMainActivity(ChatFragment.this)).getUserName().contains("justinfan")) {
					try {
						if (getMainActivity(ChatFragment.this) != null && !getMainActivity(ChatFragment.this).isFinishing()) {
							MessageToast.show(getMainActivity(ChatFragment.this), getString(R.string.please_login_before), 0, 4);
						}
					} catch (Exception e) {
					}
				} else {
					if (getMainActivity(ChatFragment.this) != null) {
						PopupMenu popupMenu = new PopupMenu(getMainActivity(ChatFragment.this), v);
						// An empty history shows a toast instead of an empty popup. Picking an
						// entry sends its title as a message.
						if (getUniqueUsers(ChatFragment.this).size() > 0) {
							for (String uniqueUser : getUniqueUsers(ChatFragment.this)) {
								popupMenu.getMenu().add(uniqueUser);
							}
							popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									sendMessage(String.valueOf(item.getTitle()), false);
									return false;
								}
							});
							popupMenu.show();
						} else {
							try {
								if (getMainActivity(ChatFragment.this) != null && !getMainActivity(ChatFragment.this).isFinishing()) {
									MessageToast.show(getMainActivity(ChatFragment.this), getMainActivity(ChatFragment.this).getResources().getString(R.string.no_history), 0, 3);
								}
							} catch (Exception e) {
							}
						}
					}
				}
			}
		});

		emoteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppSettings.getInstance(getMainActivity(ChatFragment.this)).getUserName().contains("justinfan")) {
					try {
						if (getMainActivity(ChatFragment.this) != null && !getMainActivity(ChatFragment.this).isFinishing()) {
							MessageToast.show(getMainActivity(ChatFragment.this), getString(R.string.please_login_before), 0, 4);
						}
					} catch (Exception e) {
					}
				} else {
					// INVISIBLE also counts as open. The sheet slides down over 200 ms and is set
					// GONE only when the animation ends.
					if (getSuggestionsLayout(ChatFragment.this).getVisibility() == View.VISIBLE || getSuggestionsLayout(ChatFragment.this).getVisibility() == View.INVISIBLE) {
						TranslateAnimation animate = new TranslateAnimation(0, 0, 0, getSuggestionsLayout(ChatFragment.this).getHeight());
						animate.setDuration(200);
						animate.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								getSuggestionsLayout(ChatFragment.this).setVisibility(View.GONE);
							}
						});
						getSuggestionsLayout(ChatFragment.this).startAnimation(animate);
						getOverlayGroup(ChatFragment.this).setVisibility(View.GONE);
						getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);
						getChatContainer(ChatFragment.this).setVisibility(View.GONE);
					} else {
						// The layout is made VISIBLE before the slide-up so that it is drawn
						// during the 250 ms animation.
						getSuggestionsLayout(ChatFragment.this).setVisibility(View.VISIBLE);
						TranslateAnimation animate = new TranslateAnimation(0, 0, getSuggestionsLayout(ChatFragment.this).getHeight(), 0);
						animate.setDuration(250);
						getSuggestionsLayout(ChatFragment.this).startAnimation(animate);

						// Reopening restores the section that was showing when the sheet closed:
						// the first of bottom panel, emote grid, badge grid and favorites grid
						// that is still VISIBLE is shown again with its tab label bold. If none is
						// visible, it falls back to the bottom panel.
						if (getBottomPanel(ChatFragment.this).getVisibility() == View.VISIBLE) {
							getBottomPanel(ChatFragment.this).setVisibility(View.VISIBLE);
							getEmoteGridView(ChatFragment.this).setVisibility(View.GONE);
							getBadgeGridView(ChatFragment.this).setVisibility(View.GONE);
							getCheerGridView(ChatFragment.this).setVisibility(View.GONE);
							getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);
							getChatContainer(ChatFragment.this).setVisibility(View.GONE);
							getChatTitle(ChatFragment.this).setTypeface(null, Typeface.BOLD);
							getStreamTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getUptimeText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getErrorText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getOverlayGroup(ChatFragment.this).setVisibility(View.VISIBLE);
						} else if (getEmoteGridView(ChatFragment.this).getVisibility() == View.VISIBLE) {
							getBottomPanel(ChatFragment.this).setVisibility(View.GONE);
							getEmoteGridView(ChatFragment.this).setVisibility(View.VISIBLE);
							getBadgeGridView(ChatFragment.this).setVisibility(View.GONE);
							getCheerGridView(ChatFragment.this).setVisibility(View.GONE);
							getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);
							getChatContainer(ChatFragment.this).setVisibility(View.GONE);
							getChatTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getStreamTitle(ChatFragment.this).setTypeface(null, Typeface.BOLD);
							getUptimeText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getErrorText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getOverlayGroup(ChatFragment.this).setVisibility(View.VISIBLE);
						} else if (getBadgeGridView(ChatFragment.this).getVisibility() == View.VISIBLE) {
							getBottomPanel(ChatFragment.this).setVisibility(View.GONE);
							getEmoteGridView(ChatFragment.this).setVisibility(View.GONE);
							getBadgeGridView(ChatFragment.this).setVisibility(View.VISIBLE);
							getCheerGridView(ChatFragment.this).setVisibility(View.GONE);
							getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);
							getChatContainer(ChatFragment.this).setVisibility(View.GONE);
							getChatTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getStreamTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getUptimeText(ChatFragment.this).setTypeface(null, Typeface.BOLD);
							getErrorText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getOverlayGroup(ChatFragment.this).setVisibility(View.VISIBLE);
						} else if (getCheerGridView(ChatFragment.this).getVisibility() == View.VISIBLE) {
							getBottomPanel(ChatFragment.this).setVisibility(View.GONE);
							getEmoteGridView(ChatFragment.this).setVisibility(View.GONE);
							getBadgeGridView(ChatFragment.this).setVisibility(View.GONE);
							getCheerGridView(ChatFragment.this).setVisibility(View.VISIBLE);
							getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);
							getChatContainer(ChatFragment.this).setVisibility(View.GONE);
							getChatTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getStreamTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getUptimeText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getErrorText(ChatFragment.this).setTypeface(null, Typeface.BOLD);
							getOverlayGroup(ChatFragment.this).setVisibility(View.VISIBLE);
						} else {
							getBottomPanel(ChatFragment.this).setVisibility(View.VISIBLE);
							getEmoteGridView(ChatFragment.this).setVisibility(View.GONE);
							getBadgeGridView(ChatFragment.this).setVisibility(View.GONE);
							getCheerGridView(ChatFragment.this).setVisibility(View.GONE);
							getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);
							getChatContainer(ChatFragment.this).setVisibility(View.GONE);
							getChatTitle(ChatFragment.this).setTypeface(null, Typeface.BOLD);
							getStreamTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getUptimeText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getErrorText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							getOverlayGroup(ChatFragment.this).setVisibility(View.VISIBLE);
						}
						// The keyboard is hidden so it does not cover the sheet that just opened.
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.hideSoftInputFromWindow(getInputField(ChatFragment.this).getWindowToken(), 0);
						}
						if (getPagerAdapter(ChatFragment.this) != null && getPager(ChatFragment.this) != null) {
							ChannelPagerAdapter channelPageAdapter = getPagerAdapter(ChatFragment.this);
							ChatMessageAdapter messageAdapter = channelPageAdapter.getPageAdapter(getPager(ChatFragment.this).getCurrentItem());
							if (messageAdapter != null) {
								// Messages are held while the sheet is open. Only the close icon's
								// handler calls unholdAndFlush, so the held messages stay back
								// until that icon is pressed.
								messageAdapter.holdMessages = true;
							}
						}
					}
				}
			}
		});

		chatInput.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Touching the input leaves fullscreen whenever the player container is visible. This
				// happens before the login check.
				if (getOverlayGroup(ChatFragment.this) != null) {
					if (getOverlayGroup(ChatFragment.this).getVisibility() == View.VISIBLE) {
						setFullscreen(ChatFragment.this, false);
					}
				}

				if (AppSettings.getInstance(getMainActivity(ChatFragment.this)).getUserName().contains("justinfan")) {
					try {
						if (getMainActivity(ChatFragment.this) != null && !getMainActivity(ChatFragment.this).isFinishing()) {
							MessageToast.show(getMainActivity(ChatFragment.this), getMainActivity(ChatFragment.this).getResources().getString(R.string.please_login_before), 0, 4);
						}
					} catch (Exception e) {
					}
				} else {
					// Touching the input always runs the slide-down, even when the sheet is
					// already GONE.
					getOverlayGroup(ChatFragment.this).setVisibility(View.GONE);
					TranslateAnimation animate = new TranslateAnimation(0, 0, 0, getSuggestionsLayout(ChatFragment.this).getHeight());
					animate.setDuration(200);
					animate.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							getSuggestionsLayout(ChatFragment.this).setVisibility(View.GONE);
						}
					});
					getSuggestionsLayout(ChatFragment.this).startAnimation(animate);
					getInputField(ChatFragment.this).setCursorVisible(true);
				}
				// Returning false lets the touch reach the text field, so it still takes focus and
				// places the cursor.
				return false;
			}
		});

		if (chatTitle == null) {
			chatTitle = view.findViewById(R.id.twitch_text_view);
			bttvTabButton = view.findViewById(R.id.bttv_text_view);
			subtitleText = view.findViewById(R.id.ffz_text_view);
			errorText = view.findViewById(R.id.fav_text_view);
			titleView = view.findViewById(R.id.refresh_emotes_textview);
			chatTitle.setTextColor(activity.getResources().getColor(R.color.white));
			bttvTabButton.setTextColor(activity.getResources().getColor(R.color.white));
			subtitleText.setTextColor(activity.getResources().getColor(R.color.white));
			errorText.setTextColor(activity.getResources().getColor(R.color.white));
			titleView.setTextColor(activity.getResources().getColor(R.color.white));
			bttvTabButton.setTypeface(null, Typeface.NORMAL);
			subtitleText.setTypeface(null, Typeface.NORMAL);
			errorText.setTypeface(null, Typeface.NORMAL);
			chatTitle.setTypeface(null, Typeface.BOLD);
		}

		chatTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getBottomPanel(ChatFragment.this).setVisibility(View.VISIBLE);
				getEmoteGridView(ChatFragment.this).setVisibility(View.GONE);
				getBadgeGridView(ChatFragment.this).setVisibility(View.GONE);
				getCheerGridView(ChatFragment.this).setVisibility(View.GONE);
				getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);
				getChatContainer(ChatFragment.this).setVisibility(View.GONE);
				getChatTitle(ChatFragment.this).setTypeface(null, Typeface.BOLD);
				getStreamTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
				getUptimeText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
				getErrorText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
			}
		});

		bttvTabButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With third-party emotes disabled, the container view is shown in place of this
				// grid.
				if (MainActivity.showThirdPartyEmotes) {
					getChatContainer(ChatFragment.this).setVisibility(View.GONE);
					getEmoteGridView(ChatFragment.this).setVisibility(View.VISIBLE);
				} else {
					getChatContainer(ChatFragment.this).setVisibility(View.VISIBLE);
				}
				getBottomPanel(ChatFragment.this).setVisibility(View.GONE);
				getBadgeGridView(ChatFragment.this).setVisibility(View.GONE);
				getCheerGridView(ChatFragment.this).setVisibility(View.GONE);
				getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);
				getChatTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
				getStreamTitle(ChatFragment.this).setTypeface(null, Typeface.BOLD);
				getUptimeText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
				getErrorText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
			}
		});

		subtitleText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MainActivity.showThirdPartyEmotes) {
					getChatContainer(ChatFragment.this).setVisibility(View.GONE);
					getBadgeGridView(ChatFragment.this).setVisibility(View.VISIBLE);
				} else {
					getChatContainer(ChatFragment.this).setVisibility(View.VISIBLE);
				}

				getBottomPanel(ChatFragment.this).setVisibility(View.GONE);
				getEmoteGridView(ChatFragment.this).setVisibility(View.GONE);
				getCheerGridView(ChatFragment.this).setVisibility(View.GONE);
				getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);
				getChatTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
				getStreamTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
				getUptimeText(ChatFragment.this).setTypeface(null, Typeface.BOLD);
				getErrorText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
			}
		});


		errorText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getBadgeGridView(ChatFragment.this).setVisibility(View.GONE);
				getBottomPanel(ChatFragment.this).setVisibility(View.GONE);
				getEmoteGridView(ChatFragment.this).setVisibility(View.GONE);
				getCheerGridView(ChatFragment.this).setVisibility(View.VISIBLE);
				// The empty-favorites view appears only when the favorites adapter has no items.
				if (getSuggestionHelper(ChatFragment.this).getCount() < 1) {
					getEmptyFavoritesView(ChatFragment.this).setVisibility(View.VISIBLE);
				} else {
					getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);
				}
				getChatContainer(ChatFragment.this).setVisibility(View.GONE);
				getChatTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
				getStreamTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
				getUptimeText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
				getErrorText(ChatFragment.this).setTypeface(null, Typeface.BOLD);
			}
		});

		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Refresh empties both emote adapters and drops adapterHolder, then parts and
					// rejoins the channel so its emotes load again from an empty list. Any
					// exception is caught and discarded, so a failure here shows nothing to the
					// user.
					final ChatBuffer connectedChannel = getCurrentChannel();
					if (connectedChannel != null) {
						getBadgeAdapter(ChatFragment.this).clear();
						adapterHolder = null;
						getEmoteAdapter(ChatFragment.this).clear();
						// notifyDataSetChanged and the visibility changes are posted to the main
						// thread, so they run after this handler returns. The part and join calls
						// below can start before them.
						AppExecutors.mainThread().execute(new Runnable() {
							@Override
							public void run() {
								getBadgeAdapter(ChatFragment.this).notifyDataSetChanged();
								getEmoteAdapter(ChatFragment.this).notifyDataSetChanged();
								getLoadingLayout(ChatFragment.this).setVisibility(View.VISIBLE);

								getBottomPanel(ChatFragment.this).setVisibility(View.VISIBLE);
								getEmoteGridView(ChatFragment.this).setVisibility(View.GONE);
								getBadgeGridView(ChatFragment.this).setVisibility(View.GONE);
								getCheerGridView(ChatFragment.this).setVisibility(View.GONE);
								getEmptyFavoritesView(ChatFragment.this).setVisibility(View.GONE);

								getChatContainer(ChatFragment.this).setVisibility(View.GONE);
								getChatTitle(ChatFragment.this).setTypeface(null, Typeface.BOLD);
								getStreamTitle(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
								getUptimeText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
								getErrorText(ChatFragment.this).setTypeface(null, Typeface.NORMAL);
							}
						});
						// Both flags are cleared before the rejoin so the channel comes back
						// neither logging nor paused.
						connectedChannel.logging = false;
						connectedChannel.paused = false;
						// Rejoin the channel so its emotes are loaded again
						getService().getConnection().partChannel(connectedChannel.getChannel());
						getService().getConnection().joinChannel(connectedChannel.getChannel());
					}
				} catch (Exception e) {
				}
			}
		});
	}
    public RelativeLayout tutorialOverlay;
    public ChatMessageAdapter adapter;
    public EmoteGridAdapter emoteGridAdapter;
    public boolean chatShown;
    public boolean streamLoaded;
    public String fromIntentChannel;

    @SuppressLint("ClickableViewAccessibility")
    private void applyConfiguration(Configuration paramConfiguration) {
        // Applies configuration changes based on device orientation
        int orientation = paramConfiguration.orientation;
        
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullscreen();
            if (activity != null && activity.getWindow() != null) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            
            // Hide controls when the setting is on
            if (AppSettings.getInstance(activity).isBlahOn()) {
                controlsLayout.setVisibility(View.GONE);
            }
            
            // Setup landscape video tutorial overlay
            if (AppSettings.getInstance(activity).isLandscapeVideoTutorial() && !MainActivity.tutorialHidden) {
                if (tutorialOverlay != null) {
                    tutorialOverlay.setVisibility(View.VISIBLE);
                    tutorialOverlay.setBackgroundColor(AppSettings.getInstance(activity).getThemeColor());
                    tutorialOverlay.setAlpha(0.9f);
                    emoteCountText.setPaintFlags(emoteCountText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    emoteCountText.setOnClickListener(view -> {
                        AppSettings.getInstance(activity).disableLandscapeTutorial();
                        tutorialOverlay.setVisibility(View.GONE);
                    });
                    tutorialOverlay.bringToFront();
                }
            } else {
                if (tutorialOverlay != null) {
                    tutorialOverlay.setVisibility(View.GONE);
                }
            }
            // Setup divider touch for resizing
            dividerLayout.setOnTouchListener((view, event) -> {
                try {
                    int newWidth = (int) event.getX();
                    if (event.getX() < 0) {
                        newWidth = (int) Math.abs(event.getX());
                    }
                    if (event.getX() > 0) {
                        newWidth = (int) (rootLayout.getLayoutParams().width - event.getX());
                    }
                    
                    DisplayMetrics metrics2 = activity.getResources().getDisplayMetrics();
                    int screenWidth = metrics2.widthPixels;
                    int screenHeight = metrics2.heightPixels;
                    // 100 dp in pixels; 200 px at density 2.0.
                    int px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
                    
                    if (playerContainer.getLayoutParams().width - newWidth < (screenWidth - px2)) {
                        if ((playerContainer.getLayoutParams().width - newWidth) > (screenHeight - 400)) {
                            playerContainer.getLayoutParams().width = playerContainer.getLayoutParams().width - newWidth;
                        }
                    }
                    rootLayout.requestLayout();
                    playerContainer.requestLayout();
                    // Saved on every move event, including those that were rejected, so the width
                    // restored at the next landscape entry is the last accepted one.
                    AppSettings.getInstance(activity).setChatSize(playerContainer.getLayoutParams().width);
                } catch (Exception ignored) {
                }
                // Every event is consumed, including those that threw inside the try block.
                return true;
            });
            
            // Double tap toggles the video beside the chat
            playerView.setOnTouchListener(new View.OnTouchListener() {
                // Created once per listener, so the double-tap timing is tracked across successive
                // touch events.
                public final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent paramAnonymousMotionEvent) {
                        playerView.showController();
                        DisplayMetrics metrics;
                        AppSettings.getInstance(activity).toggleChatWithVideo();
                        if (AppSettings.getInstance(activity).isChatWithVideo()) {
                            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                        } else {
                            String ratio = AppSettings.getInstance(getActivity()).getVideoRatio();
                            if(ratio.equalsIgnoreCase("fit")) {
                                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                            }
                            else if(ratio.equalsIgnoreCase("crop")) {
                                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                            }
                            else {
                                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                            }
                        }

                        if(playerContainer.getLayoutParams().width == -1) {
                            metrics = activity.getResources().getDisplayMetrics();
                            DisplayMetrics displayMetrics = metrics;
                            try {
                                setupChatList();
                            } catch(Exception e2) {
                            }
                            if(AppSettings.getInstance(activity).getChatSize() > 0) {
                                playerContainer.getLayoutParams().width = AppSettings.getInstance(activity).getChatSize();
                            }
                            else {
                                // Default width is two thirds of the screen. Division happens
                                // first, so 1000 px gives 333 * 2 = 666 px.
                                playerContainer.getLayoutParams().width = displayMetrics.widthPixels / 3 * 2;
                            }

                            playerContainer.getLayoutParams().height = -1;
                            bannersContainer.setVisibility(View.GONE);
                            chatLayout.setOrientation(LinearLayout.HORIZONTAL);
                            rootLayout.requestLayout();
                            playerContainer.requestLayout();

                            dividerLayout.setVisibility(View.VISIBLE);
                            controlIcon.setVisibility(View.VISIBLE);
                            dividerView.setVisibility(View.VISIBLE);
                            footerView.setVisibility(View.VISIBLE);
                            // new Handler() binds to the current thread's looper, which here is
                            // the UI thread that delivers touches. Earlier pending hides are not
                            // cancelled, so the overlay hides 3 s after the first of a burst of
                            // touches.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    controlIcon.setVisibility(View.GONE);
                                    dividerView.setVisibility(View.GONE);
                                    footerView.setVisibility(View.GONE);
                                }
                            }, 3000);
                            if(AppSettings.getInstance(activity).isUseDarkTheme()) {
                                dividerLayout.setBackgroundColor(activity.getResources().getColor(R.color.dark_theme_background_color));
                            }
                            else {
                                dividerLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));
                            }
                            // The static dark-theme flag overrides the per-user setting chosen
                            // just above, so either one being on gives the dark divider.
                            if(MainActivity.amoledTheme) {
                                dividerLayout.setBackgroundColor(activity.getResources().getColor(R.color.dark_theme_background_color));
                            }
                            rootLayout.requestLayout();
                            playerContainer.requestLayout();
                        }
                        else {
                            playerContainer.getLayoutParams().width = -1;
                            playerContainer.getLayoutParams().height = -1;
                            rootLayout.requestLayout();
                            playerContainer.requestLayout();
                        }
                        return super.onDoubleTap(paramAnonymousMotionEvent);
                    }
                });

                @Override
                public boolean onTouch(View paramAnonymousView, MotionEvent paramAnonymousMotionEvent) {
                    // The controller and overlay icons are shown on every touch, before the
                    // gesture detector sees the event.
                    playerView.showController();
                    controlIcon.setVisibility(View.VISIBLE);
                    dividerView.setVisibility(View.VISIBLE);
                    footerView.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            controlIcon.setVisibility(View.GONE);
                            dividerView.setVisibility(View.GONE);
                            footerView.setVisibility(View.GONE);
                        }
                    }, 3000);
                    this.gestureDetector.onTouchEvent(paramAnonymousMotionEvent);
                    // Consuming every touch stops the PlayerView from handling taps itself; the
                    // controller is shown manually instead.
                    return true;
                }
            });

            // Restores the layout from the saved setting on entering landscape, using the same
            // steps as the double-tap path.
            if(AppSettings.getInstance(activity).isChatWithVideo()) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                try {
                    setupChatList();
                }
                catch(Exception ignored) {
                }

                DisplayMetrics metrics;
                metrics = activity.getResources().getDisplayMetrics();
                // Metrics are captured now, so the limits in the divider listener below keep using
                // this rotation's screen size.
                DisplayMetrics displayMetrics = metrics;
                if(AppSettings.getInstance(activity).getChatSize() > 0) {
                    playerContainer.getLayoutParams().width = AppSettings.getInstance(activity).getChatSize();
                }
                else {
                    playerContainer.getLayoutParams().width = displayMetrics.widthPixels / 3 * 2;
                }
                playerContainer.getLayoutParams().height = -1;
                bannersContainer.setVisibility(View.GONE);
                chatLayout.setOrientation(LinearLayout.HORIZONTAL);
                rootLayout.requestLayout();
                playerContainer.requestLayout();

                dividerLayout.setVisibility(View.VISIBLE);
                controlIcon.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        controlIcon.setVisibility(View.GONE);
                        dividerView.setVisibility(View.GONE);
                        footerView.setVisibility(View.GONE);
                    }
                }, 3000);
                if(AppSettings.getInstance(activity).isUseDarkTheme()) {
                    dividerLayout.setBackgroundColor(activity.getResources().getColor(R.color.dark_theme_background_color));
                }
                else {
                    dividerLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));
                }
                if(MainActivity.amoledTheme) {
                    dividerLayout.setBackgroundColor(activity.getResources().getColor(R.color.dark_theme_background_color));
                }
                // Replaces the divider listener set above. It uses the same bounds, but with the
                // metrics captured at configuration time.
                dividerLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        try {
                            int x = (int)event.getX();
                            if (event.getX() < 0) {
                                x = (int)Math.abs(event.getX());
                            }
                            if (event.getX() > 0) {
                                x = (int)(rootLayout.getLayoutParams().width - event.getX());
                            }

                            int width = displayMetrics.widthPixels;
                            int height = displayMetrics.heightPixels;
                            int px = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                                    getResources().getDisplayMetrics()));

                            if ((playerContainer.getLayoutParams().width - x) < (width - px)) {
                                if ((playerContainer.getLayoutParams().width - x) > (height - 400)) {
                                    playerContainer.getLayoutParams().width = playerContainer.getLayoutParams().width - x;
                                }
                            }
                            rootLayout.requestLayout();
                            playerContainer.requestLayout();
                            AppSettings.getInstance(activity).setChatSize(playerContainer.getLayoutParams().width);
                        }
                        catch(Exception ignored) {
                        }
                        return true;
                    }
                });
            }
            else {
                // Full width and height; the chat is not shown beside the video.
                playerContainer.getLayoutParams().width = -1;
                playerContainer.getLayoutParams().height = -1;

                // Any value other than "fit" or "crop", compared without case, falls back to FILL.
                String ratio = AppSettings.getInstance(getActivity()).getVideoRatio();
                if(ratio.equalsIgnoreCase("fit")) {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                }
                else if(ratio.equalsIgnoreCase("crop")) {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                }
                else {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                }
            }
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            applyFullscreen(false);
            resetFullscreen();

            if (activity != null && activity.getWindow() != null) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

            if (AppSettings.getInstance(activity).isBlahOn()) {
                scheduleAdRefresh();
            }

            playerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View param1View, MotionEvent param1MotionEvent) {
                    playerView.showController();
                    // Returning false lets the PlayerView still handle the touch itself in
                    // portrait.
                    return false;
                }
            });

            try {
                loadChannelHistory(getCurrentChannel());
            }
            catch(Exception ignored) {
            }

            playerContainer.setOnTouchListener(null);
            dividerLayout.setOnTouchListener(null);
            dividerLayout.setVisibility(View.GONE);
            bannersContainer.setVisibility(View.VISIBLE);
            chatLayout.setOrientation(LinearLayout.VERTICAL);
            // -2 is WRAP_CONTENT; this undoes the MATCH_PARENT or fixed width set in landscape.
            playerContainer.getLayoutParams().width = -2;
            playerContainer.getLayoutParams().height = -2;
            playerContainer.requestLayout();
        }
    }

    /**
     * With paramBoolean true, the message is queued after a 2000 ms delay and no local echo is
     * added. With false, it is sent at once and echoed into the chat. Null or empty input, or no
     * channel on the current page, does nothing.
     */
    public void sendMessage(String message, boolean paramBoolean) {
        // Sends a message to the chat when message is provided
        if(message == null) return;
        if(message.equals("")) return;

        final ChatBuffer buffer = this.pagerAdapter.getChannel(this.viewPager.getCurrentItem());
        if(buffer == null) return;

        // Builds a regex of the emote codes known for this channel
        String text = "";
        ArrayList<AuthData> list = null;
        ArrayList<AuthData> emoticons = null;

        if(this.adapterHolder != null) {
            list = this.adapterHolder.getEmoticons();
            emoticons = this.adapterHolder.getRecents();
        }

        // Falls back to the buffer's lists when no emoticon adapter is set. The casts assume these
        // fields hold ArrayLists.
        if (list == null) list = (ArrayList<AuthData>) buffer.users;
        if (emoticons == null) emoticons = (ArrayList<AuthData>) buffer.pendingUsers;

        // The pattern is built only when both lists and the buffer's statusText are present;
        // otherwise the echo gets an empty pattern.
        if(list != null && buffer.statusText != null && emoticons != null) {
            try {
                // Each listed code is quoted and word-bounded, while recent codes are inserted as
                // raw regex. For example, "Kappa" and "<3" give "(\b\QKappa\E\b|<3)".
                StringBuilder str = new StringBuilder("(");

                for (int i = 0; i < list.size(); i++) {
                    str.append("\\b");
                    str.append(Pattern.quote(list.get(i).code));
                    str.append("\\b");
                    str.append("|");
                }

                for(int i = 0; i < emoticons.size(); i++) {
                    str.append(emoticons.get(i).code);
                    str.append("|");
                }

                // Drops the "|" appended after the last entry.
                str.deleteCharAt(str.length() - 1);
                str.append(")");

                text = str.toString();
            }
            catch(Exception ignored) {
            }
        }

        // Handles slash commands
        boolean isSlashCommand = message.trim().startsWith("/");

        if (!isSlashCommand) {
            // Checks if message contains cheer pattern
            if (this.cheerPattern != null && this.cheerPattern.matcher(message).find()) {
                try {
                    if (this.activity != null && !this.activity.isFinishing()) {
                        AppExecutors.mainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                MessageToast.show(activity, activity.getResources()
                                        .getString(R.string.cheer_not_ready), 0, 4);
                            }
                        });
                    }
                }
                catch(Exception ignored) {
                }
            }

            // Sends message immediately or with delay
            if (paramBoolean){
                try {
                    this.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if(getActivity() != null) {
                                            if(chatService != null) {
                                                // The service is checked again when the delay ends,
                                                // because the fragment may have been detached during
                                                // the 2 s.
                                                chatService.getService().getConnection().appendUserNotice(buffer.getChannel(), message, buffer.statusText, true);
                                            }
                                        }
                                    }
                                    catch(Exception ignored) {
                                    }
                                }
                            });
                        }
                    }, 2000);
                }
                catch(Exception ignored) {
                }
            }
            else if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    // The send happens on the calling thread; only the local echo runs on the
                    // pool.
                    this.chatService.getService().getConnection().sendRawCommand(buffer.getChannel(), message, false, false, false);
                    // Copied into a variable that is never reassigned, because text is reassigned
                    // above and cannot be captured by the inner class.
                    String emotePattern = text;
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            if(getActivity() != null) {
                                chatService.getService().getConnection().handleChatMessage(
                                    buffer.getChannel(), AppSettings.getInstance(getActivity()).getUserName(),
                                    message, buffer.statusText, false, false, emotePattern
                                );
                            }
                            // Runs even when the activity is gone and no echo was added.
                            appendMessage(buffer.getChannel(), null);
                        }
                    });

                    // Only plain messages reach this history; commands and delayed sends do not.
                    this.uniqueUsers.add(message);
                    if(this.uniqueUsers.size() > 10) {
                        this.uniqueUsers.remove(this.uniqueUsers.iterator().next());
                    }
                }
                catch(Exception ignored) {
                }
            }
        }
        else {
            try {
                // Handles whisper command
                if (message.trim().substring(1).split(" ")[0].equalsIgnoreCase("w")) {
                    try {
                        AppExecutors.mainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.whisper_sent), 0, 4);
                            }
                        });
                    }
                    catch(Exception ignored) {
                    }

                    this.chatService.getService().getConnection().sendRawCommand(buffer.getChannel(), message, false, false, false);
                }
                // Handles timeout command with dialog
                else if (message.contains("/timeout") && this.activity != null && isAdded()
                        && !StringUtils.contains(message, "1")) {
                    final EditText minutesInput = new EditText(getActivity());
                    int px = DisplayUtils.dpToPx(getActivity(), 20);
                    minutesInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // Ten is the default shown; the number is sent with an "m" suffix, so
                    // "/timeout user" becomes "/timeout user 10m".
                    minutesInput.setText("10");
                    FrameLayout container = new FrameLayout(getActivity());
                    // MATCH_PARENT width and WRAP_CONTENT height, with 20 dp side margins.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
                    params.leftMargin = px;
                    params.rightMargin = px;
                    minutesInput.setLayoutParams(params);
                    container.addView(minutesInput);
                    new AlertDialog.Builder(getActivity()).setTitle(getActivity().getString(R.string.timeout_desc)).setView(container)
                            .setCancelable(true).setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (chatService != null) {
                                        // Reads the field when OK is pressed. The numeric input
                                        // type limits the keys but allows an empty field, which
                                        // sends " m".
                                        String timeoutMsg = message.concat(" " + minutesInput.getText() + "m");
                                        chatService.getService().getConnection().sendRawCommand(buffer.getChannel(), timeoutMsg, false, false, false);
                                    }
                                }
                            }).show();
                }
                // Handles other slash commands
                else if (this.chatService != null) {
                    // Other commands are echoed like plain messages, but with the sixth flag set
                    // to true.
                    this.chatService.getService().getConnection().sendRawCommand(buffer.getChannel(), message, false, false, false);
                    String emotePattern = text;
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            if(getActivity() != null) {
                                chatService.getService().getConnection().handleChatMessage(
                                    buffer.getChannel(), AppSettings.getInstance(getActivity()).getUserName(),
                                    message, buffer.statusText, false, true, emotePattern
                                );
                            }
                            appendMessage(buffer.getChannel(), null);
                        }
                    });
                }
            }
            catch(Exception ignored) {
            }
        }
    }

    /**
     * Sets both the selector wheel paint and the text color. The paint is reached through the
     * private field mSelectorWheelPaint by reflection. Any failure skips both changes for that
     * child, and no error is reported.
     */
    private void setPickerTextColor(NumberPicker paramNumberPicker, int paramInt) {
        int j = paramNumberPicker.getChildCount();
        for (int i = 0;; i++) {
            if (i >= j) {
                return;
            }
            View view = paramNumberPicker.getChildAt(i);
            if (view instanceof EditText) {
                try {
                    Field field = paramNumberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                    field.setAccessible(true);
                    ((Paint)field.get(paramNumberPicker)).setColor(paramInt);
                    ((EditText)view).setTextColor(paramInt);
                    paramNumberPicker.invalidate();
                } catch (Exception exception) {}
            }
        }
    }

    public void applyTimeout(Long timeout, String user, String channel) {
        // With a null timeout or channel, nothing happens and chatEnabled is not changed. Below 60
        // the first branch runs without a user; from 60 up, a null user skips the update but still
        // re-applies the configuration.
        if ((timeout != null) && (channel != null)) {
            if (timeout < 60L) {
                // The "#" prefix is stripped, so "#name" becomes "name".
                openStream(true, channel.replace("#", ""), null, null, null, null, null);
            } else if (user != null) {
                openStream(false, channel.replace("#", ""), user, channelId, streamTitle, channelTitle,
                        String.valueOf(timeout));
            }

            // Re-applies the configuration and refreshes the current page on the main thread
            try {
                AppExecutors.mainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (activity != null) {
                            applyConfiguration(activity.getResources().getConfiguration());
                        }
                        ChatMessageAdapter page = ChatFragment.this.pagerAdapter.getPageAdapter(viewPager.getCurrentItem());
                        if (page != null) {
                            page.notifyDataSetChanged();
                        }
                    }
                });

                // Set only after the task was handed off; if scheduling throws, the player is
                // released instead.
                this.chatEnabled = true;
            } catch (Exception exception) {
                releasePlayer();
            }
        }
    }

    /**
     * Checks if channel is hosting another channel
     */
    public void checkHostedChannel(String channelName) {
        // Requests need an activity; without one, no lookup is made.
        if(this.activity == null) {
            return;
        }

        HttpRequests.getUser(channelName, new HttpRequests.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                try {
                    // Gets the channel ID from the API response
                    String id = new JSONObject(response.body().string())
                            .getJSONArray("users")
                            .getJSONObject(0)
                            .getString("_id");

                    if(id != null) {
                        // Checks if the channel is hosting another channel
                        HttpRequests.getHosts(id, new HttpRequests.ResponseCallback() {
                            @Override
                            public void onResponse(Response response) {
                                try {
                                    // Gets the name of the hosted channel
                                    JSONObject obj = new JSONObject(response.body().string())
                                            .getJSONArray("hosts")
                                            .getJSONObject(0);

                                    String hostChannel = obj.getString("target_display_name");
                                    // A display name shorter than 2 characters falls back to the
                                    // login name. getString throws rather than returning null when
                                    // a key is missing.
                                    if(hostChannel == null || hostChannel.length() < 2) {
                                        hostChannel = obj.getString("target_login");
                                    }

                                    // Loads the hosted channel if the checked channel is still the current one
                                    if(hostChannel != null) {
                                        // The user may have switched channels while the two
                                        // requests were in flight; the hosted channel loads only
                                        // if the checked one is still shown.
                                        if (getCurrentChannel().getEncodedChannel().equalsIgnoreCase(channelName)) {
                                            loadChannel(hostChannel, true);
                                            ChatFragment.setUseCachedStream(ChatFragment.this, true);
                                            ChatFragment.setPendingChannel(ChatFragment.this, hostChannel);
                                        }
                                    }
                                }
                                catch(Exception ignored) {
                                }
                                // Closed after parsing, whether or not parsing succeeded. The
                                // failure callback gets no response to close.
                                response.close();
                            }

                            @Override
                            public void onFailure(IOException ignored) {
                            }
                        }, activity);
                    }
                }
                catch(Exception ignored) {
                }
                response.close();
            }

            @Override
            public void onFailure(IOException ignored) {
            }
        }, this.activity);
    }

    public void setControllerVisible(boolean visible) {
        // No-op until a player exists, even though playerView may already be set.
        if (this.player != null) {
            if (visible) {
                this.playerView.showController();
            } else {
                this.playerView.hideController();
            }
        }
    }

    /**
     * First step of a two-request chain: reads "token" and "sig" from the response, then sends a
     * second request for the same channel. Any parse or send error is swallowed, so the chain just
     * stops.
     */
    public static class SigTokenCallback implements HttpRequests.ResponseCallback {
        private final ChatFragment chatFragment;
        private final String channel;

        public SigTokenCallback(ChatFragment chatFragment, String channel) {
            this.chatFragment = chatFragment;
            this.channel = channel;
        }

        @Override
        public void onResponse(Response resp) {
            try {
                // getString throws JSONException when "token" or "sig" is missing, which skips the
                // second request; the response is still closed below.
                JSONObject json = new JSONObject(resp.body().string());
                String token = json.getString("token");
                String sig = json.getString("sig");
                // Only the token is URL-encoded as UTF-8; sig is passed on exactly as received.
                String encodedToken = URLEncoder.encode(token, "utf-8");
                HttpRequests.sendFormattedThree(channel, encodedToken, sig, new SigTokenCallback.TokenResponseCallback(this), ChatFragment.getMainActivity(this.chatFragment));
            } catch (Exception e) {
            }
            // Runs after the try, so the response is closed whether or not parsing succeeded.
            resp.close();
        }

        @Override
        public void onFailure(IOException e) {
        }

        /**
         * Second step: success loads the channel, and failure starts the hosted-channel check
         * again for the same channel.
         */
        public static class TokenResponseCallback implements HttpRequests.ResponseCallback {
            private final SigTokenCallback sigCallback;

            public TokenResponseCallback(SigTokenCallback sigTokenCallback) {
                sigCallback = sigTokenCallback;
            }

            @Override
            public void onResponse(Response response) {
                // The false flag is passed unchanged on every success.
                sigCallback.chatFragment.loadChannel(sigCallback.channel, false);
                response.close();
            }

            @Override
            public void onFailure(IOException e) {
                // A network failure doesn't retry this request directly. It schedules
                // checkHostedChannel, which restarts the check for the stored channel.
                AppExecutors.mainThread().execute(new RetryRunnable(this));
            }

            public static class RetryRunnable implements Runnable {
                private final TokenResponseCallback tokenCallback;

                public RetryRunnable(TokenResponseCallback tokenResponseCallback) {
                    tokenCallback = tokenResponseCallback;
                }

                @Override
                public void run() {
                    tokenCallback.sigCallback.chatFragment.checkHostedChannel(tokenCallback.sigCallback.channel);
                }
            }
        }
    }

    /**
     * Chain of user-id lookup, emote list parse, then buffer update. Failures in the first two
     * steps are swallowed and leave the buffer unchanged.
     */
    public static class UserIdCallback implements HttpRequests.ResponseCallback {
        private final ChatFragment chatFragment;
        private final ChatBuffer chatBuffer;

        public UserIdCallback(ChatFragment chatFragment, ChatBuffer chatBuffer) {
            this.chatFragment = chatFragment;
            this.chatBuffer = chatBuffer;
        }

        @Override
        public void onResponse(Response response) {
            try {
                InputStream in = response.body().byteStream();
                // Only the first user is used. An empty users list throws and is caught, so no
                // further request is made.
                String uid = ChatFragment.getGson(this.chatFragment).fromJson(new InputStreamReader(in, "UTF-8"), UserID.class).users.get(0).id;
                in.close();
                if (uid != null) {
                    // The stored token from AppSettings goes with the user id; a null id sends
                    // nothing.
                    HttpRequests.sendTaggedAlt(uid, AppSettings.getInstance(ChatFragment.getMainActivity(this.chatFragment)).getToken(), new ParseChatCallback(this), ChatFragment.getMainActivity(this.chatFragment));
                }
            } catch (Exception e) { }
            response.close();
        }

        @Override
        public void onFailure(IOException e) { }

        public static class ParseChatCallback implements HttpRequests.ResponseCallback {
            private final UserIdCallback userCallback;

            public ParseChatCallback(UserIdCallback userIdCallback) {
                userCallback = userIdCallback;
            }

            @Override
            public void onResponse(Response httpResponse) {
                try {
                    ArrayList<AuthData> emoteList = new ArrayList<>();
                    Map<String, String> emoteMap = new ConcurrentHashMap();
                    ArrayList<AuthData> specialEmoteList = new ArrayList<>();
                    Map<String, String> specialEmoteMap = new ConcurrentHashMap();
                    InputStream inputStream = httpResponse.body().byteStream();
                    JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                    // Lenient mode lets the reader accept slightly malformed JSON instead of
                    // throwing at the first deviation.
                    reader.setLenient(true);
                    // Expected shape: an outer object whose first value is an object mapping each
                    // emote-set name to an array of two-field objects. The outer field name is
                    // skipped unread.
                    reader.beginObject();
                    reader.nextName();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String emote = reader.nextName();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            reader.beginObject();
                            // Fields are read by position, not by name: the first value is the
                            // user id, the second the data. Reordering them, or adding a third
                            // field, breaks endObject and drops the whole parse.
                            reader.nextName();
                            String userId = reader.nextString();
                            reader.nextName();
                            String data = String.valueOf(reader.nextString());
                            // Entries matching the special-character pattern are kept apart
                            if (ChatFragment.getSpecialCharPattern(userCallback.chatFragment).matcher(data).find()) {
                                // Rewrites the escaped entity text into a backslash-escaped
                                // bracket, for example "\&lt\;3" becomes "\<3". It only applies to
                                // entries that matched the special pattern.
                                if (data.contains("\\&lt\\;")) {
                                    data = data.replace("\\&lt\\;", "\\<");
                                }
                                if (data.contains("\\&gt\\;")) {
                                    data = data.replace("\\&gt\\;", "\\>");
                                }
                                // Special entries get "0" in place of their emote-set name.
                                specialEmoteList.add(new AuthData(userId, data, "0"));
                                // Maps are keyed by data, so a repeated data string keeps only the
                                // last user id, while the lists keep every occurrence.
                                specialEmoteMap.put(data, userId);
                            } else {
                                emoteList.add(new AuthData(userId, data, emote));
                                emoteMap.put(data, userId);
                            }
                            reader.endObject();
                        }
                        reader.endArray();
                    }
                    reader.endObject();
                    reader.endObject();
                    reader.close();
                    inputStream.close();
                    // With more than 14 special entries, drop those found in the badge ids
                    if (specialEmoteList.size() > 14) {
                        // Removal goes through the iterator so the ArrayList doesn't throw
                        // ConcurrentModificationException mid-loop.
                        Iterator<AuthData> iterator = specialEmoteList.iterator();
                        while (iterator.hasNext()) {
                            AuthData authData = iterator.next();
                            if (StringUtils.indexOfAny(authData.userId, ChatFragment.getBadgeIds(this.userCallback.chatFragment)) != -1) {
                                iterator.remove();
                                // Removing from a ConcurrentHashMap while iterating its entry set
                                // is allowed and doesn't throw. Values (ids) are compared to the entry's
                                // userId ignoring case.
                                for (Map.Entry<String, String> entry : specialEmoteMap.entrySet()) {
                                    if (entry.getValue().equalsIgnoreCase(authData.userId)) {
                                        specialEmoteMap.remove(entry.getKey());
                                    }
                                }
                            }
                        }
                    }
                    // The regular list is handed on in reverse parse order, so the last entry read
                    // comes first.
                    Collections.reverse(emoteList);
                    // All four collections are fully built before being handed off, so the buffer
                    // never sees a partly parsed set.
                    AppExecutors.mainThread().execute(new ApplyChatRunnable(this, specialEmoteMap, emoteMap, emoteList, specialEmoteList));
                    httpResponse.close();
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(IOException e) { }

            public static class ApplyChatRunnable implements Runnable {
                private final ParseChatCallback parseCallback;
                private final Map<String, String> specialEmoteMap, emoteMap;
                private final ArrayList<AuthData> emoteList, specialEmoteList;

                public ApplyChatRunnable(ParseChatCallback parseChatCallback, Map<String, String> specialMap, Map<String, String> regularMap, ArrayList<AuthData> regularList, ArrayList<AuthData> specialList) {
                    parseCallback = parseChatCallback;
                    specialEmoteMap = specialMap;
                    emoteMap = regularMap;
                    emoteList = regularList;
                    specialEmoteList = specialList;
                }

                @Override
                public void run() {
                    // The four fields are replaced before initChatList, so the list is built from
                    // the new data. The special map and list go into userColors and pendingUsers.
                    ChatBuffer buffer = parseCallback.userCallback.chatBuffer;
                    buffer.userColors = specialEmoteMap;
                    buffer.emoteMap = emoteMap;
                    buffer.users = emoteList;
                    buffer.pendingUsers = specialEmoteList;
                    buffer.logging = true;
                    ChatFragment.initChatList(parseCallback.userCallback.chatFragment);
                }
            }
        }
    }

    /**
     * Toggles the player's volume and swaps the button icon. The work runs on the main-thread executor rather than
     * inside onClick.
     */
    public static class VolumeClickListener implements View.OnClickListener {
        private final ChatFragment chatFragment;
        private final ImageButton volumeButton;

        public VolumeClickListener(ChatFragment chatFragment, ImageButton imageButton) {
            this.chatFragment = chatFragment;
            volumeButton = imageButton;
        }

        @Override
        public void onClick(View view) {
            AppExecutors.mainThread().execute(new ToggleVolumeRunnable(this));
        }

        public static class ToggleVolumeRunnable implements Runnable {
            private final VolumeClickListener volumeListener;

            public ToggleVolumeRunnable(VolumeClickListener volumeClickListener) {
                volumeListener = volumeClickListener;
            }

            @Override
            public void run() {
                VolumeClickListener listenerVolInfo = volumeListener;
                // Any volume above 0 counts as unmuted and is set to 0. With no player, nothing
                // changes, not even the icon.
                if (ChatFragment.getPlayer(listenerVolInfo.chatFragment) != null && ChatFragment.getPlayer(volumeListener.chatFragment).getVolume() > 0.0f) {
                    ChatFragment.getPlayer(volumeListener.chatFragment).setVolume(0.0f);
                    // The icon shows the state a tap will switch to: muted shows the high-volume
                    // icon.
                    volumeListener.volumeButton.setImageDrawable(volumeListener.chatFragment.getActivity().getResources().getDrawable(R.drawable.ic_volume_high_white_36dp));
                } else if (ChatFragment.getPlayer(volumeListener.chatFragment) != null) {
                    ChatFragment.getPlayer(volumeListener.chatFragment).setVolume(100.0f);
                    volumeListener.volumeButton.setImageDrawable(volumeListener.chatFragment.getActivity().getResources().getDrawable(R.drawable.ic_volume_off_white_36dp));
                }
            }
        }
    }

    /**
     * Chain of user lookup, stream info, then UI update. Any failure in the first step turns off
     * the fullscreen state.
     */
    public static class ChannelInfoCallback implements HttpRequests.ResponseCallback {
        private final ChatFragment chatFragment;
        private final boolean hosting;

        public ChannelInfoCallback(ChatFragment chatFragment, boolean hosting) {
            this.chatFragment = chatFragment;
            this.hosting = hosting;
        }

        @Override
        public void onResponse(Response resp) {
            try {
                // Uses the "_id" of the first entry in "users". An empty array throws
                // JSONException and lands in the catch.
                String id = new JSONObject(resp.body().string()).getJSONArray("users").getJSONObject(0).getString("_id");
                if (id != null) {
                    HttpRequests.sendReplacedSpaces(id, new StreamInfoCallback(this), ChatFragment.getMainActivity(this.chatFragment));
                }
                resp.close();
            } catch (Exception e) {
                ChatFragment.setFullscreen(chatFragment, false);
            }
            resp.close();
        }

        @Override
        public void onFailure(IOException e) {
            ChatFragment.setFullscreen(chatFragment, false);
        }

        public static class StreamInfoCallback implements HttpRequests.ResponseCallback {
            private final ChannelInfoCallback channelCallback;

            public StreamInfoCallback(ChannelInfoCallback channelInfoCallback) {
                channelCallback = channelInfoCallback;
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // getJSONObject throws when "stream" is absent or JSON null. The exception is
                    // swallowed and no UI update is scheduled.
                    JSONObject stream = new JSONObject(response.body().string()).getJSONObject("stream");
                    JSONObject channel = stream.getJSONObject("channel");
                    AppExecutors.mainThread().execute(new UpdateStreamInfoRunnable(this, channel, stream));
                } catch (Exception e) { }
                response.close();
            }

            @Override
            public void onFailure(IOException e) {
                // Only a network failure clears the panel. A parse failure above leaves the UI as
                // it was.
                AppExecutors.mainThread().execute(new ClearStreamInfoRunnable(this));
            }

            public static class UpdateStreamInfoRunnable implements Runnable {
                private final JSONObject channel, stream;
                private final StreamInfoCallback streamCallback;

                public UpdateStreamInfoRunnable(StreamInfoCallback streamInfoCallback, JSONObject channelJson, JSONObject streamJson) {
                    streamCallback = streamInfoCallback;
                    channel = channelJson;
                    stream = streamJson;
                }

                @Override
                public void run() {
                    // Autoplay happens only when not hosting, a current channel exists and auto
                    // video is enabled.
                    if (!streamCallback.channelCallback.hosting) {
                        ChatBuffer buffer = streamCallback.channelCallback.chatFragment.getCurrentChannel();
                        if (buffer != null &&
                                AppSettings.getInstance(ChatFragment.getMainActivity(streamCallback.channelCallback.chatFragment)).isAutoVideo()) {
                            // While refreshing, the pending input is played instead, with every
                            // "#" removed: "#name" becomes "name".
                            if (!ChatFragment.isPendingInputSet(streamCallback.channelCallback.chatFragment)) {
                                if (buffer.getEncodedChannel() != null) {
                                    streamCallback.channelCallback.chatFragment.openStream(true, buffer.getEncodedChannel(), null, null, null, null, null);
                                }
                            } else if (ChatFragment.getPendingInput(streamCallback.channelCallback.chatFragment) != null) {
                                ChatFragment fragment = streamCallback.channelCallback.chatFragment;
                                fragment.openStream(true, ChatFragment.getPendingInput(fragment).replace("#", ""), null, null, null, null, null);
                            }
                            // 8 is View.GONE; the panel is hidden whenever autoplay was
                            // considered.
                            ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).setVisibility(View.GONE);
                        }
                    }
                    try {
                        // A missing key makes getString throw, which skips everything after it in
                        // this try, including the fullscreen reset at the end.
                        if (channel.getString("status") != null) {
                            if (!streamCallback.channelCallback.hosting) {
                                ChatFragment.getTimerText(streamCallback.channelCallback.chatFragment).setText(String.format(ChatFragment.getMainActivity(streamCallback.channelCallback.chatFragment).getResources().getString(R.string.live), channel.getString("status")));
                                ChatFragment.getStatusLabel(streamCallback.channelCallback.chatFragment).setVisibility(View.GONE);
                            } else if (channel.getString("name") != null) {
                                ChatFragment.getTimerText(streamCallback.channelCallback.chatFragment).setText(String.format(ChatFragment.getMainActivity(streamCallback.channelCallback.chatFragment).getResources().getString(R.string.hosting), channel.getString("status")));
                                ChatFragment.getStatusLabel(streamCallback.channelCallback.chatFragment).setVisibility(View.VISIBLE);
                                ChatFragment.getStatusLabel(streamCallback.channelCallback.chatFragment).setOnClickListener(new ChannelNameClickListener(this));
                            } else if (ChatFragment.getPendingInput(streamCallback.channelCallback.chatFragment) != null) {
                                ChatFragment.getTimerText(streamCallback.channelCallback.chatFragment).setText(String.format(ChatFragment.getMainActivity(streamCallback.channelCallback.chatFragment).getResources().getString(R.string.live), ChatFragment.getPendingInput(streamCallback.channelCallback.chatFragment)));
                                ChatFragment.getStatusLabel(streamCallback.channelCallback.chatFragment).setVisibility(View.VISIBLE);
                                ChatFragment.getStatusLabel(streamCallback.channelCallback.chatFragment).setOnClickListener(new GameNameClickListener(this));
                            }
                            ChatFragment.getTimerText(streamCallback.channelCallback.chatFragment).setSelected(true);
                        }
                        if (stream.getString("game") != null && stream.getString("viewers") != null) {
                            ChatFragment.getSubtitleText(streamCallback.channelCallback.chatFragment).setText(String.format(ChatFragment.getMainActivity(streamCallback.channelCallback.chatFragment).getResources().getString(R.string.playing), stream.getString("game")));
                            ChatFragment.getMoreText(streamCallback.channelCallback.chatFragment).setText(String.format(ChatFragment.getMainActivity(streamCallback.channelCallback.chatFragment).getResources().getString(R.string.viewing), stream.getString("viewers")));
                        }
                        // Logo errors are caught locally so a failed image load can't stop the
                        // panel update below.
                        if (channel.getString("logo") != null && ChatFragment.getMainActivity(streamCallback.channelCallback.chatFragment) != null) {
                            try {
                                // The logo URL is rewritten from https to http before loading.
                                Glide.with(ChatFragment.getMainActivity(streamCallback.channelCallback.chatFragment)).load(channel.getString("logo")).apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565)).apply(RequestOptions.circleCropTransform()).apply(RequestOptions.skipMemoryCacheOf(true)).into(ChatFragment.getLogoView(streamCallback.channelCallback.chatFragment));
                            } catch (Exception e) { }
                        }
                        ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).setBackgroundColor(AppSettings.getInstance(ChatFragment.getMainActivity(streamCallback.channelCallback.chatFragment)).getThemeColor());
                        // Panel rules: with no current channel the panel is hidden. A different
                        // channel name shows it only when hosting, otherwise hides it. A matching
                        // name shows it and sets hidden to true.
                        if (channel.getString("name") == null || streamCallback.channelCallback.chatFragment.getCurrentChannel() == null) {
                            ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).setVisibility(View.GONE);
                            if (streamCallback.channelCallback.chatFragment.getCurrentChannel() != null) {
                                streamCallback.channelCallback.chatFragment.getCurrentChannel().hidden = false;
                            }
                        } else if (streamCallback.channelCallback.chatFragment.getCurrentChannel().getEncodedChannel() == null || !channel.getString("name").equalsIgnoreCase(streamCallback.channelCallback.chatFragment.getCurrentChannel().getEncodedChannel())) {
                            if (streamCallback.channelCallback.hosting) {
                                // The panel isn't shown or animated while chat is open, but hidden
                                // is still updated.
                                if (!ChatFragment.isChatOpen(streamCallback.channelCallback.chatFragment)) {
                                    ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).setVisibility(View.VISIBLE);
                                    // Slides the panel down from one panel-height above over 250
                                    // ms. The height is read now, so a panel that has not been
                                    // laid out yet has height 0 and appears without sliding.
                                    TranslateAnimation rAnim = new TranslateAnimation(0.0f, 0.0f, (float) (-ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).getHeight()), 0.0f);
                                    rAnim.setDuration(250);
                                    ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).startAnimation(rAnim);
                                }
                                streamCallback.channelCallback.chatFragment.getCurrentChannel().hidden = false;
                            } else {
                                ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).setVisibility(View.GONE);
                                streamCallback.channelCallback.chatFragment.getCurrentChannel().hidden = false;
                            }
                        } else {
                            if (!ChatFragment.isChatOpen(streamCallback.channelCallback.chatFragment)) {
                                ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).setVisibility(View.VISIBLE);
                                TranslateAnimation rAnim = new TranslateAnimation(0.0f, 0.0f, (float) (-ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).getHeight()), 0.0f);
                                rAnim.setDuration(250);
                                ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).startAnimation(rAnim);
                            }
                            // This is the only branch that sets hidden to true.
                            streamCallback.channelCallback.chatFragment.getCurrentChannel().hidden = true;
                        }
                        // Reached only if no JSONException was thrown above.
                        ChatFragment.setFullscreen(streamCallback.channelCallback.chatFragment, false);
                    } catch (JSONException e) { }
                }

                public static class ChannelNameClickListener implements View.OnClickListener {
                    private final UpdateStreamInfoRunnable updateRunnable;

                    public ChannelNameClickListener(UpdateStreamInfoRunnable updateStreamInfoRunnable) {
                        updateRunnable = updateStreamInfoRunnable;
                    }

                    @Override
                    public void onClick(View view) {
                        try {
                            if (ChatFragment.getMainActivity(updateRunnable.streamCallback.channelCallback.chatFragment) != null) {
                                // The name is shown through displayName, and the channel key is
                                // built from its lower-cased form.
                                ChatFragment.getStreamManager(updateRunnable.streamCallback.channelCallback.chatFragment).showChannelTitle(ChannelKeys.displayName(updateRunnable.channel.getString("name")));
                                ChatFragment.getStreamManager(updateRunnable.streamCallback.channelCallback.chatFragment).openChannel(ChannelKeys.channelKey(updateRunnable.channel.getString("name").toLowerCase()), false);
                            }
                        } catch (JSONException e) { }
                    }
                }

                public static class GameNameClickListener implements View.OnClickListener {
                    private final UpdateStreamInfoRunnable updateRunnable;

                    public GameNameClickListener(UpdateStreamInfoRunnable updateStreamInfoRunnable) {
                        updateRunnable = updateStreamInfoRunnable;
                    }

                    @Override
                    public void onClick(View view) {
                        if (ChatFragment.getMainActivity(updateRunnable.streamCallback.channelCallback.chatFragment) != null) {
                            // Reads the pending input at click time, not when the listener was
                            // set.
                            ChatFragment.getStreamManager(updateRunnable.streamCallback.channelCallback.chatFragment).showChannelTitle(ChannelKeys.displayName(ChatFragment.getPendingInput(updateRunnable.streamCallback.channelCallback.chatFragment)));
                            ChatFragment.getStreamManager(updateRunnable.streamCallback.channelCallback.chatFragment).openChannel(ChannelKeys.channelKey(ChatFragment.getPendingInput(updateRunnable.streamCallback.channelCallback.chatFragment).toLowerCase()), false);
                        }
                    }
                }
            }

            public static class ClearStreamInfoRunnable implements Runnable {
                private final StreamInfoCallback streamCallback;

                public ClearStreamInfoRunnable(StreamInfoCallback streamInfoCallback) {
                    streamCallback = streamInfoCallback;
                }

                @Override
                public void run() {
                    // On network failure the panel is hidden, hidden is cleared and fullscreen is
                    // turned off, all at once.
                    ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).setVisibility(View.GONE);
                    streamCallback.channelCallback.chatFragment.getCurrentChannel().hidden = false;
                    ChatFragment.setFullscreen(streamCallback.channelCallback.chatFragment, false);
                }
            }
        }
    }

}
