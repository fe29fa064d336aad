package app.chat.ui;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.TextKeyListener;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.adapter.ChannelPagerAdapter;
import app.chat.emoticon.AppSettings;
import app.chat.emoticon.ChatBuffer;
import app.scroll.FragmentListener;
import b.c.a.d_2;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.GooglePlayServicesAdRenderer;
import com.mopub.nativeads.MediaViewBinder;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;
import org.telnovik.R;
import org.telnovik.exoplayer.MChatTrackSelectionView;
import org.telnovik.view.activity.MainActivity;
import org.telnovik.view.custom.CustomMultiAutoCompleteTextView;
import util.AppExecutors;

/**
 * Chat screen fragment holding the video player, chat input, emote panel and optional ads. It
 * implements ServiceConnection and ComponentCallbacks2.
 */
public class ChatFragment extends Fragment implements ServiceConnection, ComponentCallbacks2 {

    public final ViewPager.j_2 pageChangeListener;
    public final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    public final String[] badgeIds = new String[]{"7", "5", "1", "2", "12", "13", "9", "11", "14", "3", "8", "4", "10", "6"};
    public final String channelName2;
    public final String[] commands =
            new String[]{"/help", "/color", "/timeout", "/ban", "/unban", "/slow", "/slowoff", "/subscribers", "/subscribersoff",
                    "/followers", "/followersoff", "/clearAdapters", "/host", "/unhost", "/mod", "/unmod", "/me", "/ignore", "/unignore"};
    public final String clientId;
    public final String accessToken;
    public final String accessToken2;
    /**
     * Matches any one of these characters anywhere in the text.
     */
    public final Pattern specialCharPattern = Pattern.compile("[$&+,:;=?@#|]");
    public final String[] emoticons =
            new String[]{":(", ":)", ":/", "B)", "O_o", "<3", "R)", ":>", ":7", ";P",
                    ":O", ":|", ":s", ":D", ">(", ";)", "#/", "<]", ":P"};
    public AdapterHelper adapterHelper;
    public View rootView;
    public MainActivity activity;
    /**
     * Keeps names in insertion order and drops duplicates.
     */
    public LinkedHashSet<String> blockedNames = new LinkedHashSet<>();
    /**
     * Runnables posted here run on the main thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public RelativeLayout mainContent;
    public LinearLayout chatLayout;
    public boolean chatVisible;
    public boolean connected;
    public ChannelPagerAdapter pagerAdapter;
    public LinearLayout bottomBar;
    public LinearLayout dividerLayout;
    public ImageView controlIcon;
    public TextView emoteCountText;
    public View dividerView;
    public ImageView closeIcon;
    public ViewPager viewPager;
    public RelativeLayout bannersContainer;
    public CustomMultiAutoCompleteTextView chatInput;
    public ImageButton sendButton;
    public ImageButton sendButton2;
    public TextView titleView;
    public ViewGroup playerContainer;
    public PlayerView playerView;
    public LinearLayout controlsLayout;
    public ProgressBar loadingBar;
    public TextView infoText;
    public TextView statusText;
    public FragmentListener callback;
    public ImageSpan imageSpan;
    public MoPubNative.MoPubNativeNetworkListener adListener;
    public MoPubNative mopubNative;
    public LinearLayout bottomBar2;
    public RelativeLayout controlsLayout2;
    public View footerView;
    public TextView chatterCountText;
    public TextView descriptionText;
    public TextView favHeaderText;
    public TextView goToChannelText;
    public RelativeLayout overlayLayout;
    public ImageView logoView;
    public MoPubView adView;
    public RequestParameters adRequestParameters;
    public RecyclerView chatList;
    public View.OnKeyListener keyListener;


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
                    if (keyCode == 19 || keyCode == 92) {
                        if (getThumbnailView(ChatFragment.this) != null) {
                            getThumbnailView(ChatFragment.this).callOnClick();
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


            mainContent = (RelativeLayout) rootView.findViewById(R.id.main_content);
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
            sendButton2 = (ImageButton) playerView.findViewById(R.id.full_screen_button);
            sendButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppExecutors.executor().execute(new Runnable() {
                        @Override
                        public void run() {

                            if (ChatFragment.this.getMainActivity(ChatFragment.this) == null
                                    && !isAdded()) {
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
                        for (int i = 0; i < mappedTrackInfo.length; i++) {
                            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
                            if (trackGroups.length != 0) {
                                // Renderer type 2 is ExoPlayer's C.TRACK_TYPE_VIDEO. A quality
                                // dialog opens only for video renderers that have at least one
                                // track group.
                                if (getPlayer(ChatFragment.this).getRendererType(i) == 2) {
                                    ScrollView scrollView = new ScrollView(getActivity());
                                    MChatTrackSelectionView trackSelectionView = new MChatTrackSelectionView(getActivity());
                                    scrollView.addView(trackSelectionView);
                                    // Adaptive selection is off so the user pins one fixed quality
                                    // rather than a range.
                                    trackSelectionView.setAllowAdaptiveSelections(false);
                                    trackSelectionView.init(getTrackSelector(ChatFragment.this), i,
                                            getActivity());

                                    d_2 dialog =
                                            new d_2.a_2(getActivity()).b(
                                                    getActivity().getString(R.string.choose_quality)).b(
                                                    scrollView).a(true).a();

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
                        new d_2.a_2(getActivity()).b(
                                getActivity().getString(R.string.stream_info))
                                .a(text)
                                .a(true)
                                .c(getActivity().getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                            }
                                        })
                                .c();
                    }
                }
            });

            ImageButton moreButton = (ImageButton) playerView.findViewById(R.id.exo_more);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The static flag is set before the action is dispatched, so anything reading
                    // it during onAction sees true.
                    MainActivity.videoMoreClicked = true;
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
                        // A failed native load falls back to refreshEmotes.
                        refreshEmotes(ChatFragment.this);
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
            overlayLayout = (RelativeLayout) rootView.findViewById(R.id.landscape_video_tutorial);
            emoteCountText = (TextView) rootView.findViewById(R.id.tutorial_dont_show);
            dividerLayout = (LinearLayout) rootView.findViewById(R.id.divider_layout);
            controlIcon = (ImageView) rootView.findViewById(R.id.divider_layout_image);
            dividerView = rootView.findViewById(R.id.divider_layout_view);
            footerView = rootView.findViewById(R.id.divider_layout_view2);



            // The black icon is used only in the light theme. In dark or black themes the layout's
            // own icon stays.
            if (!MainActivity.blackTheme &&
                    !AppSettings.getInstance(activity).isUseDarkTheme()) {
                controlIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.baseline_more_vert_black_36));
            }

            dividerLayout.setVisibility(View.GONE);
            closeIcon = (ImageView) rootView.findViewById(R.id.scrollbutton);
            final Drawable drawable = getActivity().getResources().getDrawable(R.drawable.scroll_to_bottom_button);
            if (drawable != null) {
                // The scroll button is tinted with the theme colour, or with the dark-theme text
                // colour under black theme.
                if (!MainActivity.blackTheme) {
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
                        if (!isRefreshing(ChatFragment.this)) {
                            if (channel.getEncodedChannel() != null) {
                                playVideo(true, getCurrentChannel().getEncodedChannel().replace("#", ""), null, null, null, null, null);
                            }
                        } else if (getPendingInput(ChatFragment.this) != null) {
                            playVideo(true, getPendingInput(ChatFragment.this).replace("#", ""), null, null, null, null, null);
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
            if (MainActivity.blackTheme) {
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

}
