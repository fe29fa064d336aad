/*
 * Hosts the chat screen and the screens swapped over it, and routes every FragmentListener
 * callback into the chat fragment, the drawer adapter, AppSettings or WorkManager. Settings and
 * session flags live in public static fields, so services, workers and fragments read them without
 * a reference to the activity; onCreate loads them before any view is built. loadDrawerChannels
 * rebuilds the drawer list from AppSettings after each join, leave or change. Playback outside the
 * chat screen's player goes through currentStream: startPlayback fills it, then
 * requestAudioPlaylist or requestPlaylist fetch the playlist and hand it to the callbacks.
 */
package org.telnovik.view.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.adapter.ChannelAdapter;
import app.chat.emoticon.AppSettings;
import app.chat.emoticon.ChatBuffer;
import app.chat.emoticon.EmoteInfo;
import app.chat.ui.ChannelInfoFragment;
import app.chat.ui.ChatFragment;
import app.chat.ui.FindChannelsFragment;
import app.chat.ui.FollowersFragment;
import app.chat.ui.GamesFragment;
import app.chat.ui.LoginFragment;
import app.chat.ui.NotificationsFragment;
import app.chat.ui.SearchFragment;
import app.chat.ui.SettingsFragment;
import app.core.cast.CastSession;
import app.data.StreamData;
import app.net.api.HttpRequests;
import app.scroll.FragmentListener;
import app.ui.theme.ChannelKeys;
import app.ui.theme.ThemeUtils;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONObject;

import org.telnovik.R;
import org.telnovik.gson.Video;
import org.telnovik.services.MediaPlayerService;
import org.telnovik.services.TwitchIRCService;
import org.telnovik.utils.LiveStatusWorker;
import org.telnovik.utils.ResetLiveStatusWorker;

/**
 * The host of every screen: the chat screen in the container, the channel list in the drawer, the
 * other screens from the options menu. Other classes share its state through the static fields.
 */
public class MainActivity extends AppCompatActivity implements FragmentListener {

  // Written by AppSettings.loadSettings
  public static boolean useDisplayNames;
  public static boolean showTimestamps;
  public static boolean showDates;
  public static boolean highlightMentions;
  // Vibrate on highlight; nothing reads it yet
  public static boolean vibrateOnHighlight;
  public static boolean showThirdPartyEmotes;
  public static boolean animateEmotes;
  public static boolean showBits;
  // Emote rendering setting; nothing reads it yet
  public static boolean renderEmotes;
  public static boolean clearTimedOutMessages;
  // Custom keywords: whether any are set (they highlight a message too), and the list
  public static boolean hasCustomKeywords;
  public static List<String> customKeywordList = new ArrayList<>();

  // Set by ThemeUtils when the black theme is applied; every "dark/black/night" reader means it
  public static boolean amoledTheme;

  /**
   * Copied from AppSettings.getFontSize in onCreate and updateFontSize only, so a stored change
   * shows only after one of those runs.
   */
  public static int chatTextSize;
  /**
   * Copied from AppSettings.getEmoteSize in onCreate and again in reloadEmotes.
   */
  public static int emoteSize;
  public static boolean skipEmotesInBackground;
  public static boolean silentNotifications;
  public static boolean tintSwitches;
  public static boolean pausePlayerOnPlay;
  public static boolean tutorialHidden;
  /**
   * True between onStop and onStart. As a static, it survives the activity being recreated within
   * the same process.
   */
  public static boolean inBackground;
  /**
   * Set in onCreate from the stored user name, then by onLogin, onLoginError and onLogout.
   * onPrepareOptionsMenu and loadFollowedChannels read it.
   */
  public static boolean isLoggedIn;
  // Live status checks run through WorkManager, which every supported API level has.
  public static boolean liveStatusSupported = true;

  // Filled by ChatService; NotificationsFragment lists the same list
  public static ArrayList<SpannableString> mentions = new ArrayList<>();
  /**
   * The same list object as mentions, not a copy, so additions through either name show in both;
   * assigning a new list to mentions would break the link.
   */
  public static ArrayList<SpannableString> notificationList = mentions;
  // Read and written by the live status workers on their own threads
  public static Set<String> notifiedChannels = Collections.synchronizedSet(new HashSet<String>());
  // The logged-in user's followed channels: loaded at start and login, kept by every follow and unfollow
  public static ArrayList<String> followedChannels = new ArrayList<>();

  public static boolean showVideosOnly;
  /**
   * showChat restores this title after popping the screens. While it is null, the title the popped
   * screen left stays.
   */
  public static String channelTopic;
  public static String pendingMessage;
  /**
   * Set by onFragmentInteraction just before GamesFragment is shown.
   */
  public static String selectedCategory;

  private ChatFragment chatFragment;
  private DrawerLayout drawerLayout;
  private ActionBarDrawerToggle drawerToggle;
  private RecyclerView channelList;
  private ChannelAdapter channelAdapter;
  private TextView titleView;
  /**
   * Created on the main thread, so the sleep timer's stop runs there too; onSleepTimerChanged
   * clears it before each new post.
   */
  private final Handler sleepHandler = new Handler();

  // Null until a cast device is connected.
  private CastSession castSession;
  /**
   * Set by startPlayback and replaced again by its cast lookup. requestAudioPlaylist and
   * getCurrentStream read it, so startPlayback must have run first.
   */
  private StreamData currentStream;
  /**
   * setQualityLabels swaps the whole list, so anyone still holding the old list keeps seeing the
   * old labels.
   */
  private ArrayList<String> qualityLabels = new ArrayList<>();
  /**
   * Filled through serviceConnection by whatever binds MediaPlayerService with it, and set back to
   * null on disconnect or on the UNBIND broadcast.
   */
  private MediaPlayerService audioService;

  private final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The cast holds only for a bind within this process, whose binder is a
      // MediaPlayerService.LocalBinder.
      audioService = ((MediaPlayerService.LocalBinder) service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Android calls this when the service's process is lost, not on unbindService.
      audioService = null;
    }
  };

  // MediaPlayerService broadcasts "UNBIND" when its playback ends.
  private final BroadcastReceiver unbindReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Unregisters first, so each registration fires once; the receiver must be registered again
      // through getUnbindReceiver before the next playback.
      unregisterReceiver(this);
      // Unbinds only while still bound, because a second unbindService on the same connection
      // throws IllegalArgumentException.
      if (audioService != null) {
        audioService = null;
        unbindService(serviceConnection);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme must be applied before super.onCreate and setContentView, or the views inflate
    // with the manifest theme.
    ThemeUtils.applyThemeWithBars(this);
    super.onCreate(savedInstanceState);
    AppSettings settings = AppSettings.getInstance(this);
    // loadSettings fills the static flags before anything below reads them; the two sizes are then
    // copied separately.
    settings.loadSettings();
    chatTextSize = settings.getFontSize();
    emoteSize = settings.getEmoteSize();
    // Any stored user name containing "justinfan" counts as logged out, and every other name as
    // logged in.
    isLoggedIn = !settings.getUserName().contains("justinfan");
    setContentView(R.layout.activity_main);

    // Notification channels exist only from API 26. Creating a channel again with an existing id
    // doesn't duplicate it, so this can run on every create.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // Both channels use low importance, so their notifications make no sound.
      manager.createNotificationChannel(new NotificationChannel("org.telnovik.service.audio_only.MediaPlayerService",
              getString(R.string.main_channel_audio), NotificationManager.IMPORTANCE_LOW));
      manager.createNotificationChannel(new NotificationChannel("org.telnovik.irc.TwitchIRCServiceSTICKY",
              getString(R.string.main_channel_chat), NotificationManager.IMPORTANCE_LOW));
    }

    // The action bar shows the current screen or channel in a TextView custom view.
    titleView = new TextView(this);
    titleView.setTextAppearance(this, R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
    titleView.setText(R.string.app_name);
    // The built-in title is hidden so that the custom TextView, which showChannelTitle writes to,
    // is the only title.
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setDisplayShowCustomEnabled(true);
    getSupportActionBar().setCustomView(titleView);

    drawerLayout = findViewById(R.id.drawer_layout);
    // syncState must run after the home button is enabled, so the icon matches the drawer's
    // current open or closed state.
    drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.main_drawer_open, R.string.main_drawer_close);
    drawerLayout.addDrawerListener(drawerToggle);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    drawerToggle.syncState();

    channelList = findViewById(R.id.channel_list);
    channelList.setLayoutManager(new LinearLayoutManager(this));
    channelAdapter = new ChannelAdapter(this, this);
    channelList.setAdapter(channelAdapter);
    // This must follow setAdapter, because loadDrawerChannels reuses the rows already held in
    // channelAdapter.getChannels().
    loadDrawerChannels();
    // Runs after isLoggedIn is set above; with the flag still false it would return without
    // loading.
    loadFollowedChannels();

    // Only on a fresh start. After recreation the fragment manager restores the chat fragment
    // itself, and adding another would stack two.
    if (savedInstanceState == null) {
      chatFragment = new ChatFragment();
      Bundle args = new Bundle();
      // The first saved open channel becomes the current one.
      Set<String> opened = settings.getOpenedChannels();
      args.putBoolean("shouldJoinFirstChannel", !opened.isEmpty());
      // An empty set passes null instead of calling next, which would throw. Which channel comes
      // first depends on the set's iteration order.
      args.putString("firstChannel", opened.isEmpty() ? null : opened.iterator().next());
      chatFragment.setArguments(args);
      // commitNow attaches the fragment at once, so handleIntent below can reach its arguments
      // even if its view doesn't exist yet.
      getSupportFragmentManager().beginTransaction().add(R.id.main_container, chatFragment, "chat").commitNow();
    } else {
      // The tag "chat" is the only link back to the restored fragment and must match the add
      // above.
      chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag("chat");
    }
    // The launch intent may carry a channel to open or the stop request, and it is handled the
    // same way as later intents.
    handleIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this intent instead of the launch one.
    setIntent(intent);
    handleIntent(intent);
  }

  /**
   * "Live Status" (from the live notification) opens that channel; "Stop App & Disconnect All"
   * (from the chat service's notification) stops the chat service and closes the app.
   */
  private void handleIntent(Intent intent) {
    // The stop request wins when an intent carries both extras.
    if (intent.getBooleanExtra("Stop App & Disconnect All", false)) {
      stopService(new Intent(this, TwitchIRCService.class));
      finish();
    } else if (intent.getStringExtra("Live Status") != null) {
      // save is true, so a channel opened from the live notification is also added to the drawer.
      joinChannel(ChannelKeys.keyOf(intent.getStringExtra("Live Status")), true);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    inBackground = false;
  }

  @Override
  protected void onStop() {
    super.onStop();
    // inBackground is set in onStop rather than onPause, so a partly covered activity still counts
    // as in the foreground.
    inBackground = true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main_menu, menu);
    return true;
  }

  /** The login item shows the logged-in user's name. */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem login = menu.findItem(R.id.menu_login);
    if (login != null) {
      // Runs after each invalidateOptionsMenu call (onLogin, onLoginError, onLogout), so the title
      // follows the login state.
      login.setTitle(isLoggedIn ? AppSettings.getInstance(this).getUserName() : getString(R.string.main_menu_login));
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home button belongs to the drawer toggle and is checked before the menu ids.
    if (drawerToggle.onOptionsItemSelected(item)) {
      return true;
    }
    switch (item.getItemId()) {
      case R.id.menu_find_channels:
        showScreen(new FindChannelsFragment());
        return true;
      case R.id.menu_search:
        SearchFragment.newInstance().show(getSupportFragmentManager(), "search");
        return true;
      case R.id.menu_channel_info:
        showChannelInfo();
        return true;
      case R.id.menu_notifications:
        NotificationsFragment.newInstance().show(getSupportFragmentManager(), "notifications");
        return true;
      case R.id.menu_followers:
        FollowersFragment.newInstance().show(getSupportFragmentManager(), "followers");
        return true;
      case R.id.menu_audio_only:
        // Audio-only playback of whatever the chat screen plays; startPlayback returns early when
        // nothing is playing.
        startPlayback(true, null);
        return true;
      case R.id.menu_edit_channels:
        // One item toggles edit mode, and entering it also opens the drawer so the editable list
        // is visible.
        if (channelAdapter.isEditMode()) {
          channelAdapter.disableEditMode();
        } else {
          channelAdapter.enableEditMode();
          drawerLayout.openDrawer(GravityCompat.START);
        }
        return true;
      case R.id.menu_login:
        LoginFragment.newInstance().show(getSupportFragmentManager(), "login");
        return true;
      case R.id.menu_settings:
        showScreen(new SettingsFragment());
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /** Puts a screen in the container over the chat screen; Back returns to the chat. */
  private void showScreen(Fragment screen) {
    // replace destroys the chat fragment's view while it is covered, which is why joinChannel
    // checks getView. The back-stack entry lets Back or showChat restore it.
    getSupportFragmentManager().beginTransaction().replace(R.id.main_container, screen).addToBackStack(null).commit();
  }

  /** The channel info of the channel shown in the chat screen. */
  private void showChannelInfo() {
    // Nothing opens while the chat screen has no current channel.
    if (chatFragment.getCurrentChannel() != null) {
      ChannelInfoFragment info = ChannelInfoFragment.newInstance();
      info.setArguments(chatFragment.getChannelBundle());
      info.show(getSupportFragmentManager(), "channel_info");
    }
  }

  /** The drawer lists the saved channels; a channel's switch is on while it is open in the chat. */
  private void loadDrawerChannels() {
    Set<String> opened = AppSettings.getInstance(this).getOpenedChannels();
    ArrayList<EmoteInfo> rows = new ArrayList<>();
    for (String name : AppSettings.getInstance(this).getTwitchChannels()) {
      EmoteInfo row = null;
      // Rows already looked up keep their name, logo and url.
      for (EmoteInfo old : channelAdapter.getChannels()) {
        if (name.equalsIgnoreCase(old.title)) row = old;
      }
      if (row == null) {
        row = new EmoteInfo();
        row.title = name;
      }
      // Unlike the lookup above, this check is exact and case-sensitive.
      row.enabled = opened.contains(name);
      rows.add(row);
    }
    // rows is built in full before the adapter's list is cleared, because the loop reads the old
    // rows; clearing first would lose every cached name and logo.
    channelAdapter.getChannels().clear();
    channelAdapter.getChannels().addAll(rows);
    channelAdapter.notifyDataSetChanged();
  }

  public void removeChannelAt(ChannelAdapter.ChannelViewHolder holder, int direction, int position) {
    // The name must be read before removeChannel shifts the positions.
    String channel = channelAdapter.getChannelName(position);
    AppSettings.getInstance(this).removeTwitchChannel(channel);
    channelAdapter.removeChannel(position);
    leaveChannel(channel);
  }

  public void showChat() {
    // Pops every back-stack entry at once, which restores the chat fragment and recreates its view
    // if replace had removed it.
    getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    if (channelTopic != null) {
      showChannelTitle(channelTopic);
    }
  }

  // Playback outside the chat screen's player: audio only in the background, or a cast device.

  public static StreamData getCurrentStream(MainActivity activity) {
    // Null until startPlayback has run in this activity instance.
    return activity.currentStream;
  }

  public static CastSession getCastSession(MainActivity activity) {
    // Null unless onCastSessionStarted has been called.
    return activity.castSession;
  }

  /** The cast framework hands over the session of the device the user connected to. */
  public void onCastSessionStarted(CastSession session) {
    castSession = session;
  }

  public static ArrayList<String> getQualityLabels(MainActivity activity) {
    return activity.qualityLabels;
  }

  public static ArrayList<String> setQualityLabels(MainActivity activity, ArrayList<String> labels) {
    // Replaces the list object and returns the same object, so getQualityLabels afterwards returns
    // exactly this list.
    activity.qualityLabels = labels;
    return labels;
  }

  public static ServiceConnection getServiceConnection(MainActivity activity) {
    return activity.serviceConnection;
  }

  public static BroadcastReceiver getUnbindReceiver(MainActivity activity) {
    return activity.unbindReceiver;
  }

  /** A player outside the chat screen (a cast device) takes new streams. */
  public boolean isPlayerActive() {
    // Only a cast session counts; audio-only playback leaves this false.
    return castSession != null;
  }

  public boolean isVideoShowing() {
    // False while the chat fragment doesn't exist yet.
    return chatFragment != null && chatFragment.isPlayerVisible();
  }

  public boolean isScreenOff() {
    // isInteractive is false when the screen is off or the device is going to sleep.
    return !((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive();
  }

  /** No setting in this build picks an external player, so the chat screen's player is used. */
  public boolean usesExternalPlayer() {
    return false;
  }

  public void startExternalPlayer(boolean live, String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // The HLS MIME type lets any installed app that handles it take the URL.
    intent.setDataAndType(Uri.parse(url), "application/x-mpegURL");
    startActivity(intent);
  }

  /**
   * Takes the chat screen's stream as the current one and plays it as audio only in the
   * background, or on the cast device.
   */
  public void startPlayback(boolean audioOnly, String channelId) {
    // The chat screen keeps the playlist URL of the stream it plays (setStreamUrl).
    if (ChatFragment.getChatUrl(chatFragment).isEmpty() || chatFragment.getCurrentChannel() == null) {
      return;
    }
    // The stream's title is the channel status the chat screen read (getDisplayName).
    currentStream = new StreamData(ChatFragment.getChatUrl(chatFragment), ChatFragment.getDisplayName(chatFragment),
            chatFragment.getCurrentChannel().getEncodedChannel());
    // Audio-only uses the title set just above; the cast path replaces currentStream once the
    // status lookup answers.
    if (audioOnly) {
      requestAudioPlaylist();
    } else {
      // The chat screen's title may still be the previous channel's (its lookup answers later), so
      // the cast takes the status of the played channel, looked up by the channel's id.
      final String url = currentStream.getPlaylistUrl(), name = currentStream.getChannel().getName();
      // Two chained lookups: the user name to the user's "_id", then that id to the stream's
      // channel status.
      HttpRequests.requestUsers(name, new HttpRequests.ResponseCallback() {
        @Override
        public void onResponse(Response response) {
          try {
            // Takes the first entry in "users". An empty array throws inside the try, so nothing
            // is cast.
            HttpRequests.requestStream(new JSONObject(response.body().string()).getJSONArray("users").getJSONObject(0).getString("_id"), new HttpRequests.ResponseCallback() {
              @Override
              public void onResponse(Response stream) {
                try {
                  // If "stream" is missing or null, getJSONObject throws and requestPlaylist is
                  // never reached.
                  currentStream = new StreamData(url, new JSONObject(stream.body().string()).getJSONObject("stream").getJSONObject("channel").getString("status"), name);
                  requestPlaylist(false, url);
                } catch (Exception ignored) {
                }
                stream.close();
              }

              @Override
              public void onFailure(IOException e) {
              }
            }, MainActivity.this);
          } catch (Exception ignored) {
          }
          // Closed whether or not parsing succeeded.
          response.close();
        }

        @Override
        public void onFailure(IOException e) {
        }
      }, this);
    }
  }

  /** Fetches the current stream's playlist; its last variant is played by MediaPlayerService. */
  public void requestAudioPlaylist() {
    // The service intent is built now with the channel and title and handed to
    // AudioPlaylistCallback. This needs currentStream, so call it only after startPlayback.
    Intent intent = new Intent(this, MediaPlayerService.class);
    intent.putExtra("channelName", currentStream.getChannel().getName());
    intent.putExtra("title", currentStream.getTitle());
    // enqueue returns at once, and OkHttp calls the callback later on one of its own threads.
    HttpRequests.httpClient.newCall(new Request.Builder().url(currentStream.getPlaylistUrl()).build())
            .enqueue(new AudioPlaylistCallback(this, intent));
  }

  /** Fetches a playlist and lets the user pick the quality to cast. */
  public void requestPlaylist(boolean audioOnly, String playlistUrl) {
    HttpRequests.httpClient.newCall(new Request.Builder().url(playlistUrl).build())
            .enqueue(new PlaylistCallback(this, audioOnly, playlistUrl));
  }

  // FragmentListener

  @Override
  public void onRefresh() {
    chatFragment.refreshView();
  }

  /** The sleep timer ("sleepHour", in minutes, 0 = off) stops all playback when it runs out. */
  @Override
  public void onSleepTimerChanged() {
    // Clears any earlier timer first, so a new setting restarts the countdown instead of adding a
    // second one, and 0 only cancels.
    sleepHandler.removeCallbacksAndMessages(null);
    // MODE_MULTI_PROCESS rereads the file, picking up a value written by another process.
    int minutes = getSharedPreferences(getString(R.string.key_settings_file), Context.MODE_MULTI_PROCESS).getInt("sleepHour", 0);
    if (minutes > 0) {
      // For 30 minutes the stop is posted 30 × 60000 = 1,800,000 ms later. The long literal keeps
      // large values from overflowing int past 35,791 minutes.
      sleepHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // Fires once and isn't re-armed until the setting changes again.
          chatFragment.releasePlayer();
          stopService(new Intent(MainActivity.this, MediaPlayerService.class));
        }
      }, minutes * 60000L);
    }
  }

  @Override
  public void showEmptyState() {
    // The empty state resets the title and opens the drawer so a channel can be picked.
    showChannelTitle(getString(R.string.app_name));
    drawerLayout.openDrawer(GravityCompat.START);
  }

  @Override
  public void onChannelsEmpty(boolean empty) {
    // false does nothing, and the title and drawer stay as a previous empty call left them.
    if (empty) {
      showEmptyState();
    }
  }

  @Override
  public void onChannelsChanged() {
    loadDrawerChannels();
  }

  @Override
  public void resetScroll() {
    loadDrawerChannels();
    // After the rebuild, the list is shown from its first row.
    channelList.scrollToPosition(0);
  }

  @Override
  public void showChannelTitle(String title) {
    titleView.setText(title);
  }

  @Override
  public void openChannel(String channel, boolean save) {
    // Same as joinChannel, where save decides whether the channel is kept in the drawer.
    joinChannel(channel, save);
  }

  /**
   * Opens the channel in the chat screen and brings that screen back. With save the channel is
   * also kept in the drawer's list.
   */
  @Override
  public void joinChannel(String channel, boolean save) {
    if (save) {
      AppSettings.getInstance(this).addTwitchChannel(channel);
    }
    // The view exists only while the chat screen is shown; under another screen, the replace in
    // showScreen has removed it.
    if (chatFragment.getView() != null) {
      chatFragment.openChannel(channel);
    } else {
      // The chat screen opens it when its view is made again.
      chatFragment.getArguments().putBoolean("shouldJoinNewChannel", true);
      chatFragment.getArguments().putString("newChannel", channel);
    }
    // Runs after the channel is handed over, so the restored view finds the arguments set above.
    showChat();
    // Reloaded last so the drawer reflects the channel just saved.
    loadDrawerChannels();
  }

  @Override
  public void leaveChannel(String channel) {
    // The opened entry is dropped first, so a later drawer reload shows the switch off while the
    // saved channel stays in the list.
    AppSettings.getInstance(this).removeOpenedChannel(channel);
    chatFragment.closeChannel(channel);
  }

  /** A paused channel stays in the chat screen but leaves the chat room until it is resumed. */
  @Override
  public void setChatPaused(boolean paused, String channel) {
    // Without a running chat service and connection, nothing is parted or joined and the pause
    // isn't applied.
    if (chatFragment.getService() != null && chatFragment.getService().getConnection() != null) {
      if (paused) {
        chatFragment.getService().getConnection().partChannel(channel);
      } else {
        chatFragment.getService().getConnection().joinChannel(channel);
      }
    }
  }

  @Override
  public void closeDrawer() {
    drawerLayout.closeDrawer(GravityCompat.START);
  }

  /** Plays a past broadcast of the channel in the chat screen. */
  @Override
  public void playVideo(Video video, String channelName, String url) {
    showChat();
    // The first argument is false here and true in the live case of onFragmentInteraction, and
    // only this call passes a URL.
    chatFragment.openStream(false, channelName, url, null, null, null, null);
  }

  @Override
  public void onAction(String action, String value) {
    if ("video_more".equals(action)) {
      // The chat screen set showVideosOnly, so the channel info opens on its videos.
      showChannelInfo();
    } else if ("open_channel".equals(action)) {
      // save is true, so the channel is also added to the drawer.
      joinChannel(ChannelKeys.keyOf(value), true);
    }
  }

  @Override
  public void onFragmentInteraction(String action, String value) {
    if ("on_game_selected".equals(action)) {
      // Stored before the dialog is shown.
      selectedCategory = value;
      GamesFragment.newInstance().show(getSupportFragmentManager(), "games");
    } else if ("channel_info_live_link".equals(action)) {
      // The channel info was about the chat screen's channel: watch it live.
      showChat();
      // Needs a current channel in the chat screen, which this line doesn't check.
      chatFragment.openStream(true, chatFragment.getCurrentChannel().getEncodedChannel(), null, null, null, null, null);
    }
  }

  @Override
  public void trackEvent(String event, String value) {
    // Events share onAction's handling: trackEvent("open_channel", name) opens and saves that
    // channel.
    onAction(event, value);
  }

  @Override
  public void onLogin(boolean refresh) {
    // isLoggedIn must be set before loadFollowedChannels, which returns early while it is false.
    isLoggedIn = true;
    invalidateOptionsMenu();
    reconnectChat();
    loadFollowedChannels();
  }

  @Override
  public void onLoginError() {
    isLoggedIn = false;
    invalidateOptionsMenu();
  }

  @Override
  public void onLogout() {
    isLoggedIn = false;
    AppSettings settings = AppSettings.getInstance(this);
    // The default name and token are stored back, so reconnectChat logs chat on under them.
    settings.setUserName(getString(R.string.default_user_name));
    settings.setToken(getString(R.string.default_token));
    settings.setRefreshToken("");
    // Emptied here; a later login refills it through loadFollowedChannels.
    followedChannels.clear();
    invalidateOptionsMenu();
    reconnectChat();
  }

  /** Empties followedChannels, then fills it with the logged-in user's follows, 100 a page. */
  private void loadFollowedChannels() {
    // Cleared even when logged out, so the logged-out state starts with an empty list.
    followedChannels.clear();
    if (!isLoggedIn) return;
    HttpRequests.fetchUserId(AppSettings.getInstance(this).getUserName(), new HttpRequests.ResponseCallback() {
      @Override
      public void onResponse(Response response) {
        try {
          // Takes the first user returned for the name. An empty "users" array or any parse
          // failure leaves the list empty.
          loadFollowedPage(new JSONObject(response.body().string()).getJSONArray("users").getJSONObject(0).getString("_id"), 0);
        } catch (Exception ignored) {
        }
      }

      @Override
      public void onFailure(IOException e) {
      }
    }, this);
  }

  private void loadFollowedPage(final String userId, final int offset) {
    HttpRequests.getUserFollows(userId, 100, offset, new HttpRequests.ResponseCallback() {
      @Override
      public void onResponse(Response response) {
        try {
          JSONArray follows = new JSONObject(response.body().string()).getJSONArray("follows");
          final List<String> names = new ArrayList<>();
          for (int i = 0; i < follows.length(); i++) {
            names.add(follows.getJSONObject(i).getJSONObject("channel").getString("name"));
          }
          // Only parsing runs on the callback thread. The names are added on the main thread,
          // where the clear calls in this class also run.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              for (String name : names) {
                // contains skips names already present from earlier pages, at a linear cost per
                // name.
                if (!followedChannels.contains(name)) followedChannels.add(name);
              }
            }
          });
          // A full page asks for the next: 250 follows load from offsets 0, 100 and 200, and the
          // third page, with 50 names, ends the chain. An exact multiple of 100 costs one extra,
          // empty request.
          if (names.size() == 100) loadFollowedPage(userId, offset + 100);
        } catch (Exception ignored) {
        }
      }

      @Override
      public void onFailure(IOException e) {
      }
    }, this);
  }

  /** Chat logs on again under the stored user name. */
  private void reconnectChat() {
    // Nothing happens until the chat service is bound.
    if (chatFragment.getService() != null) {
      chatFragment.getService().getConnection().reconnect();
    }
  }

  /**
   * Checks the followed channels at the chosen interval ("15 minutes", "1 hour", ...), and once a
   * day forgets which channels were already announced.
   */
  @Override
  public void startLiveStatusUpdates() {
    // "1 hour" splits to ["1", "hour"], giving 1 × 60 = 60 minutes, while "15 minutes" gives 15.
    // WorkManager raises any period below 15 minutes to 15.
    String[] interval = AppSettings.getInstance(this).getStatusInterval().split(" ");
    // Any unit starting with "hour" (so "hours" too) multiplies by 60, and every other unit counts
    // as minutes.
    long minutes = Long.parseLong(interval[0]) * (interval[1].startsWith("hour") ? 60 : 1);
    // REPLACE cancels and requeues the check, so a new interval takes effect now.
    WorkManager.getInstance(this).enqueueUniquePeriodicWork("LiveStatus", ExistingPeriodicWorkPolicy.REPLACE,
            new PeriodicWorkRequest.Builder(LiveStatusWorker.class, minutes, TimeUnit.MINUTES).build());
    // KEEP leaves an already queued reset in place, so restarting updates doesn't restart its
    // one-day period.
    WorkManager.getInstance(this).enqueueUniquePeriodicWork("ResetLiveStatus", ExistingPeriodicWorkPolicy.KEEP,
            new PeriodicWorkRequest.Builder(ResetLiveStatusWorker.class, 1, TimeUnit.DAYS).build());
  }

  @Override
  public void stopLiveStatusUpdates() {
    // Cancels by the same unique names used when the work was queued.
    WorkManager.getInstance(this).cancelUniqueWork("LiveStatus");
    WorkManager.getInstance(this).cancelUniqueWork("ResetLiveStatus");
  }

  @Override
  public void reloadAutocomplete() {
    chatFragment.updateAutoComplete(chatFragment.getCurrentChannel());
  }

  @Override
  public void reloadEmotes() {
    // The new size is stored before the refresh.
    emoteSize = AppSettings.getInstance(this).getEmoteSize();
    chatFragment.refreshChannelStates();
  }

  @Override
  public void refreshChatView() {
    chatFragment.refreshView();
  }

  @Override
  public void updateFontSize() {
    // The new size is stored before the chat text is updated.
    chatTextSize = AppSettings.getInstance(this).getFontSize();
    chatFragment.updateTextSize();
  }

  @Override
  public void refreshLayout() {
    chatFragment.refreshChannelStates();
  }

  @Override
  public void refreshMessages() {
    chatFragment.refreshChannelStates();
  }

  @Override
  public void applyChatLimit() {
    chatFragment.connectAllChannels();
  }

  @Override
  public void applyClipsOrder() {
    // Every attached FindChannelsFragment is told; with none attached, nothing happens.
    for (Fragment screen : getSupportFragmentManager().getFragments()) {
      if (screen instanceof FindChannelsFragment) {
        ((FindChannelsFragment) screen).selectPagerTab();
      }
    }
  }
}
