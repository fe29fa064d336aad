package app.chat.ui;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.core.adapter.ChannelMessages;
import app.adapter.ChannelPagerAdapter;
import app.adapter.ChatMessageAdapter;
import app.adapter.EmoteGridAdapter;
import app.adapter.EmoticonGridAdapter;
import app.net.api.HttpRequests;
import app.chat.emoticon.AppSettings;
import app.chat.emoticon.AuthData;
import app.chat.emoticon.ChatBuffer;
import app.scroll.FragmentListener;
import app.chat.IrcBinder;
import app.ui.theme.DisplayUtils;
import c.i.a.b_2;
import i.f_2;
import j.l0;
import l.a.a.a.c0;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.telnovik.R;
import org.telnovik.view.activity.MainActivity;

public class ChatFragment extends Fragment implements ServiceConnection, ComponentCallbacks2 {
    public TextView titleView;
    public ImageView historyButton;
    public FragmentListener callback;
    public ImageButton sendButton;
    public LinearLayout dividerLayout;
    public Pattern cheerPattern;
    public TextView statusText;
    public MainActivity activity;
    public RelativeLayout tutorialOverlay;
    public TextView emoteCountText;
    public SimpleExoPlayer player;
    public ImageSpan badgeSpan;
    public PlayerView playerView;
    public Long channelId;
    public IrcBinder chatService;
    public ImageView controlIcon;
    public RecyclerView chatList;
    public View dividerView;
    public ViewPager viewPager;
    public View footerView;
    public ChannelPagerAdapter pagerAdapter;
    public ChatMessageAdapter adapter;
    public EmoteGridAdapter emoteGridAdapter;
    public RelativeLayout controlsLayout;
    public EmoticonGridAdapter adapterHolder;
    public TextView descriptionText;
    public String channelTitle;
    public String streamTitle;
    public View rootView;
    public ViewGroup playerContainer;
    public ProgressBar loadingBar;
    public RelativeLayout rootLayout;
    public LinearLayout chatLayout;
    public RelativeLayout bannersContainer;
    public TextView errorText;
    public final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    public final Pattern specialCharPattern = Pattern.compile("[$&+,:;=?@#|]");
    public final String[] emoticons = {":(", ":)", ":/", "B)", "O_o", "<3", "R)", ":>", ":7", ";P", ":O", ":|", ":s", ":D",
            ">(", ";)", "#/", "<]", ":P"};
    /**
     * Insertion-ordered, so iterator().next() below is always the oldest entry. Holds at most the
     * last 10 distinct plain messages sent; sending the same text again does not move it to the
     * end.
     */
    public LinkedHashSet<String> blockedNames = new LinkedHashSet<>();
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public final String clientId;
    public final String accessToken;
    public final String accessToken2;
    public boolean chatShown;
    public boolean chatEnabled;
    public boolean streamLoaded;
    public String chatUrl;
    public String channelSlug;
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
            if (AppSettings.getInstance(activity).isAdsEnabled()) {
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
                            if(MainActivity.isDarkTheme) {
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
                if(MainActivity.isDarkTheme) {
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

            if (AppSettings.getInstance(activity).isAdsEnabled()) {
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
                removeChannel2(getCurrentChannel());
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
                        f_2.b().execute(new Runnable() {
                            @Override
                            public void run() {
                                b_2.a(activity, activity.getResources()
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
                                                chatService.getService().getConnection().queueMessage(buffer.getChannel(), message, buffer.statusText, true);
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
                    this.chatService.getService().getConnection().sendMessage(buffer.getChannel(), message, false, false, false);
                    // Copied into a variable that is never reassigned, because text is reassigned
                    // above and cannot be captured by the inner class.
                    String emotePattern = text;
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            if(getActivity() != null) {
                                chatService.getService().getConnection().addOwnMessage(
                                    buffer.getChannel(), AppSettings.getInstance(getActivity()).getUserName(),
                                    message, buffer.statusText, false, false, emotePattern
                                );
                            }
                            // Runs even when the activity is gone and no echo was added.
                            appendMessage(buffer.getChannel(), null);
                        }
                    });

                    // Only plain messages reach this history; commands and delayed sends do not.
                    this.blockedNames.add(message);
                    if(this.blockedNames.size() > 10) {
                        this.blockedNames.remove(this.blockedNames.iterator().next());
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
                        f_2.b().execute(new Runnable() {
                            @Override
                            public void run() {
                                b_2.a(getActivity(), getActivity().getResources().getString(R.string.whisper_sent), 0, 4);
                            }
                        });
                    }
                    catch(Exception ignored) {
                    }

                    this.chatService.getService().getConnection().sendMessage(buffer.getChannel(), message, false, false, false);
                }
                // Handles timeout command with dialog
                else if (message.contains("/timeout") && this.activity != null && isAdded()
                        && !c0.g(message, "1")) {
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
                    new b.c.a.d_2.a_2(getActivity()).b(getActivity().getString(R.string.timeout_desc)).b(container)
                            .a(true).c(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (chatService != null) {
                                        // Reads the field when OK is pressed. The numeric input
                                        // type limits the keys but allows an empty field, which
                                        // sends " m".
                                        String timeoutMsg = message.concat(" " + minutesInput.getText() + "m");
                                        chatService.getService().getConnection().sendMessage(buffer.getChannel(), timeoutMsg, false, false, false);
                                    }
                                }
                            }).c();
                }
                // Handles other slash commands
                else if (this.chatService != null) {
                    // Other commands are echoed like plain messages, but with the sixth flag set
                    // to true.
                    this.chatService.getService().getConnection().sendMessage(buffer.getChannel(), message, false, false, false);
                    String emotePattern = text;
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            if(getActivity() != null) {
                                chatService.getService().getConnection().addOwnMessage(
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
                updateStreamInfo(true, channel.replace("#", ""), null, null, null, null, null);
            } else if (user != null) {
                updateStreamInfo(false, channel.replace("#", ""), user, channelId, streamTitle, channelTitle,
                        String.valueOf(timeout));
            }

            // Re-applies the configuration and refreshes the current page on the main thread
            try {
                f_2.b().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (activity != null) {
                            applyConfiguration(activity.getResources().getConfiguration());
                        }
                        ChannelMessages page = ChatFragment.this.pagerAdapter.getPageAdapter(viewPager.getCurrentItem());
                        if (page != null) {
                            page.refresh();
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
            public void onResponse(l0 response) {
                try {
                    // Gets the channel ID from the API response
                    String id = new JSONObject(response.P().V())
                            .getJSONArray("users")
                            .getJSONObject(0)
                            .getString("_id");

                    if(id != null) {
                        // Checks if the channel is hosting another channel
                        HttpRequests.getHosts(id, new HttpRequests.ResponseCallback() {
                            @Override
                            public void onResponse(l0 response) {
                                try {
                                    // Gets the name of the hosted channel
                                    JSONObject obj = new JSONObject(response.P().V())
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
                                        if (getCurrentChannel().getName().equalsIgnoreCase(channelName)) {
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
}
