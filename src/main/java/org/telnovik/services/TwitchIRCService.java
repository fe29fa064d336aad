/*
 * Keeps the chat connection object in a sticky service and holds chat state shared with bound
 * clients: the selected channel, blocked users and a map of ChatBuffer objects keyed by
 * lower-cased channel name. onCreate builds the IrcBinder and ChatService. onBind creates the
 * notification manager and a connectivity receiver, loads messages and returns the binder. An
 * ACTION_FOREGROUND start posts an ongoing notification once and calls startForeground, while
 * ACTION_BACKGROUND tears things down through shutDownService.
 */
package org.telnovik.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.chat.emoticon.AppSettings;
import app.chat.emoticon.ChatBuffer;
import app.chat.ChatService;
import app.chat.IrcBinder;
import app.chat.receiver.ConnectivityChangeReceiver;
import app.chat.ui.ChatFragment;
import app.ui.theme.NetworkUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.telnovik.R;
import org.telnovik.view.activity.MainActivity;

public class TwitchIRCService extends Service {

  public final static String ACTION_BACKGROUND = "IRCService.Background";
  public final static String ACTION_FOREGROUND = "IRCService.Foreground";
  public ChatService twitchIRCProcessing;
  public MainActivity mainActivity;
  public ChatFragment chatFragment;
  /**
   * Prevents posting the foreground notification twice; shutDownService resets it, so a later
   * ACTION_FOREGROUND posts it again.
   */
  public boolean alreadyStarted = false;
  public IrcBinder twitchIRCBinder;
  /**
   * This and the notification manager are created in onBind; until then they are null and
   * shutDownService skips them.
   */
  public ConnectivityChangeReceiver connectivityChangeReceiver;
  public NotificationManagerCompat notificationManager;
  public HashSet<String> blockedUsers = new HashSet<>();

  /**
   * Insertion-ordered, so getAllChannels yields buffers in the order they were added; because keys
   * are lower-cased, names differing only in case share one entry and the later put replaces the
   * earlier.
   */
  public final LinkedHashMap<String, ChatBuffer> twitchChannels = new LinkedHashMap<>();
  public String selectedChannel = "";

  @Override
  public void onCreate() {
    super.onCreate();
    twitchIRCBinder = new IrcBinder(this);
    if (this.twitchIRCProcessing == null) {
      this.twitchIRCProcessing = new ChatService(this);
    }
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // While chat is paused in settings, every start command is ignored, ACTION_BACKGROUND
    // included, but START_STICKY is still returned.
    if (AppSettings.getInstance(this).isPauseChat()) {
      return START_STICKY;
    }
    if (intent != null) {
      if (ACTION_FOREGROUND.equals(intent.getAction())) {
        if (!alreadyStarted) {
          alreadyStarted = true;

          // Create an explicit intent for an Activity in your app
          Intent notificationIntent = new Intent(this, MainActivity.class);
          notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                  Intent.FLAG_ACTIVITY_CLEAR_TOP);
          // Request code 888 is also the foreground notification id below; the stop intent uses
          // 999 with FLAG_UPDATE_CURRENT so its extra replaces that of any matching earlier
          // PendingIntent.
          PendingIntent pendingIntent = PendingIntent.getActivity(this, 888, notificationIntent, 0);

          //create stop app Intent
          Intent stopAppIntent = new Intent(this, MainActivity.class);
          stopAppIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                  Intent.FLAG_ACTIVITY_CLEAR_TOP);
          stopAppIntent.putExtra("Stop App & Disconnect All", true);
          PendingIntent stopAppPendingIntent = PendingIntent.getActivity(this, 999, stopAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

          NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "org.telnovik.irc.TwitchIRCServiceSTICKY")
                  .setContentTitle(getText(R.string.long_app_name))
                  .setContentText(getText(R.string.notification_running))
                  .setWhen(java.lang.System.currentTimeMillis())
                  .setContentIntent(pendingIntent)
                  .addAction(new NotificationCompat.Action(R.drawable.ic_power_white_24dp,
                          getResources().getString(R.string.notification_stop_app), stopAppPendingIntent))
                  .setOngoing(true)
                  .setPriority(1)
                  .setAutoCancel(false)
                  .setSmallIcon(R.drawable.ic_mchat_noti_logo);

          startForeground(888,
                  builder.build());
        }
      } else if (ACTION_BACKGROUND.equals(intent.getAction())) {
        shutDownService();
      }
    }
    return START_STICKY;
  }

  public void setActivity(MainActivity activity) {
    this.mainActivity = activity;
  }

  public void setFragment(ChatFragment fragment) {
    this.chatFragment = fragment;
  }

  public void setChannelSelected(String channel) {
    this.selectedChannel = channel;
  }

  public String getChannelSelected() {
    return this.selectedChannel;
  }

  public void setBlockedUsers(HashSet<String> blockedUsers) {
    this.blockedUsers = blockedUsers;
  }

  public HashSet<String> getBlockedUsers() {
    return this.blockedUsers;
  }

  /**
   * Each step is null-checked, and the outer catch means an exception in one step silently skips
   * the rest. Unregistering a receiver that is not registered throws IllegalArgumentException,
   * which is caught on its own so the chat thread is still stopped.
   */
  public void shutDownService() {

    alreadyStarted = false;
    try {
      if (notificationManager != null) {
        notificationManager.cancelAll();
      }
      if (connectivityChangeReceiver != null) {
        try {
          unregisterReceiver(connectivityChangeReceiver);
        } catch (IllegalArgumentException ignored) {
        }
      }
      if (twitchIRCProcessing != null) {
        this.twitchIRCProcessing.stopChatThread();
      }
      stopForeground(true);
      stopSelf();
    } catch (Exception ignored) {
    }
  }

  @Override
  public IrcBinder onBind(Intent intent) {
    notificationManager = NotificationManagerCompat.from(this);
    // A new receiver is created and registered on every bind, with registration errors ignored.
    connectivityChangeReceiver = new ConnectivityChangeReceiver(twitchIRCProcessing, this);

    try {
      registerReceiver(
              connectivityChangeReceiver,
              new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
      );
    } catch (IllegalArgumentException ignored) {
    }

    twitchIRCProcessing.loadMessages();
    return twitchIRCBinder;
  }

  /**
   * Connects only when NetworkUtils reports connectivity; otherwise ChatService is asked to append
   * disconnect notices instead.
   */
  public void setupNewIRCConnection() {
    if (NetworkUtils.isConnected(this)) {
      this.getConnection().connect();
    } else {
      this.getConnection().appendDisconnectNotices();
    }
  }

  public ChatService getConnection() {

    // Recreates the ChatService if the field is null, so callers always receive an instance.
    if (this.twitchIRCProcessing == null) {
      this.twitchIRCProcessing = new ChatService(this);
    }

    return this.twitchIRCProcessing;
  }

  public void clearAllChannels() {
    this.twitchChannels.clear();
  }

  public void addChannel(ChatBuffer thisChan) {
    this.twitchChannels.put(thisChan.getChannel().toLowerCase(), thisChan);
  }

  public void removeChannel(String channel) {
    try {
      // A null channel makes toLowerCase throw, which the catch ignores; getChannel below has no
      // catch and needs a non-null name.
      this.twitchChannels.remove(channel.toLowerCase());
    } catch (Exception ignored) {
    }
  }

  public ChatBuffer getChannel(String channel) {
    return this.twitchChannels.get(channel.toLowerCase());
  }

  public Collection<ChatBuffer> getAllChannels() {
    // Returns the map's live values view, so later adds and removes show through it.
    return this.twitchChannels.values();
  }

}
