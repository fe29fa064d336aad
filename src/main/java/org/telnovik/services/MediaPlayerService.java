/*
 * Plays one network audio stream in a foreground service and offers play, pause and stop through a
 * MediaSession and a media-style notification. A start intent supplies channelName, title and
 * audioURL. The first start creates the session and a MediaPlayer that prepares the URL
 * asynchronously, and onPrepared starts playback. Notification buttons are service PendingIntents
 * whose ACTION_* strings return through onStartCommand and go to the session's transport controls.
 * From there they reach the session callback, which pauses or resumes the player and redraws the
 * notification. Audio focus changes and unplugged headphones also pause or duck playback, and the
 * stop paths broadcast "UNBIND".
 */
package org.telnovik.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.session.MediaButtonReceiver;

import app.chat.emoticon.AppSettings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import java.util.List;

import org.telnovik.R;

public class MediaPlayerService extends MediaBrowserServiceCompat implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
        AudioManager.OnAudioFocusChangeListener {
  /**
   * Action strings carried by the notification's PendingIntents; onStartCommand compares them
   * case-insensitively.
   */
  public static final String ACTION_PAUSE = "org.telnovik.audio.MediaPlayerService.ACTION_PAUSE";
  public static final String ACTION_PLAY = "org.telnovik.audio.MediaPlayerService.ACTION_PLAY";
  public static final String ACTION_STOP = "org.telnovik.audio.MediaPlayerService.ACTION_STOP";
  /**
   * One id for the media notification, used by notify, startForeground and cancel alike, so each
   * rebuild replaces the previous notification instead of adding another.
   */
  public static final int NOTIFICATION_ID = 101;

  // MediaPlayer
  public MediaPlayer mediaPlayer;
  // MediaSession
  public MediaSessionCompat mediaSession;
  /**
   * Obtained from the session's own controller, so play, pause and stop sent here arrive at the
   * callback set in initMediaSession; it stays null until the first onStartCommand creates the
   * session.
   */
  public MediaControllerCompat.TransportControls transportControls;
  // Binder
  public final IBinder iBinder = new LocalBinder();
  /**
   * Assigned in requestAudioFocus; removeAudioFocus uses it and returns false if it was never set.
   */
  public AudioManager audioManager;
  // Title of stream for notification
  public String streamTitle, channelName;
  /**
   * Read by initMediaPlayer when the player is set up; if it is still null then, the service
   * broadcasts UNBIND and stops instead of setting a data source.
   */
  public String audioURL;

  //Becoming noisy (headphone jack unplugged/bluetooth disconnects)
  public final BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      //pause audio on ACTION_AUDIO_BECOMING_NOISY
      pauseMedia();
      // The player is paused directly rather than through the session callback, so the
      // notification has to be redrawn here to show the play button.
      updateNotification(PlaybackStatus.PAUSED);
    }
  };


  @Override
  public void onCreate() {
    super.onCreate();
    // Perform one-time setup procedures
    // Build initial notification
    buildNotification(PlaybackStatus.PAUSED);
    // Registered here and unregistered in onDestroy, one pair per service instance. The
    // buildNotification call above runs while mediaSession is still null, so it posts the plain
    // "Audio Loading.." foreground notification.
    registerBecomingNoisyReceiver();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // if startService was executed and no intent is passed
    if (intent == null) {
      // A null intent carries no extras or action; stopSelf only schedules the stop, so the rest
      // of the method still runs with whatever the fields already hold.
      stopSelf();
    }

    // Extras overwrite fields only when present, so a later intent without channelName keeps the
    // earlier name.
    if (intent != null && intent.getStringExtra("channelName") != null) {
      channelName = intent.getStringExtra("channelName");
    }

    try {
      // Strips every '#', e.g. "#lofi" becomes "lofi". If channelName is still null, replace
      // throws and the empty catch leaves it null for the check below.
      channelName = channelName.replace("#", "");
    } catch (Exception e) {
    }

    if (channelName == null) {
      channelName = "Unknown";
    }

    if (intent != null && intent.getStringExtra("title") != null) {
      streamTitle = intent.getStringExtra("title");
    }

    if (intent != null && intent.getStringExtra("audioURL") != null) {
      audioURL = intent.getStringExtra("audioURL");
    }

    // The session and the player are created only on the first start; later start commands update
    // the title and URL fields but keep the existing player. initMediaSession runs first so
    // transportControls exists for the action handling below, and the extras are read before
    // because initMediaPlayer uses audioURL.
    if (mediaSession == null) {
      // Initialize MediaSession
      initMediaSession();
      // Either create new MediaPlayer, or reset previous
      initMediaPlayer();
    }

    if (intent != null && intent.getAction() != null) {
      String actionString = intent.getAction();
      // Recognised actions go through transportControls to the session callback. Any other action,
      // or none, rebuilds the notification as PLAYING; the session exists by now, so this is the
      // full media-style notification.
      if (actionString.equalsIgnoreCase(ACTION_PLAY) ||
              actionString.equalsIgnoreCase(ACTION_PAUSE) ||
              actionString.equalsIgnoreCase(ACTION_STOP)) {
        if (actionString.equalsIgnoreCase(ACTION_PLAY)) {
          if (transportControls != null) {
            transportControls.play();
          }
        }
        if (actionString.equalsIgnoreCase(ACTION_PAUSE)) {
          if (transportControls != null) {
            transportControls.pause();
          }
        }
        if (actionString.equalsIgnoreCase(ACTION_STOP)) {
          if (transportControls != null) {
            transportControls.stop();
          }
        }
      } else {
        buildNotification(PlaybackStatus.PLAYING);
      }
    } else {
      buildNotification(PlaybackStatus.PLAYING);
    }

    // Request audio focus
    if (!requestAudioFocus()) {
      // Check if No focus for us.
      // Could not gain focus
      sendBroadcast(new Intent("UNBIND"));
      // Without audio focus the service announces UNBIND and stops; the stop is only scheduled, so
      // the media-button handling below still runs.
      stopSelf();
    }

    // Passes media-button key events carried by the intent to the session callback; intents of
    // other kinds do not reach it.
    MediaButtonReceiver.handleIntent(mediaSession, intent);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return iBinder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Unbinding releases the session and clears the media notification; the player is released
    // only in onDestroy or onCompletion.
    mediaSession.release();
    removeNotification();
    return super.onUnbind(intent);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The null check covers a service destroyed before onStartCommand created a player; stopMedia
    // comes before release so a playing stream is stopped first.
    if (mediaPlayer != null) {
      stopMedia();
      mediaPlayer.release();
    }
    // Remove audio focus
    removeAudioFocus();

    // Clear idle notification from notification bar
    removeNotification();
    // UnRegister becomingNoisyReceiver
    unregisterReceiver(becomingNoisyReceiver);

    // Tells listening clients the service is going away, as the stop paths in onStartCommand,
    // onCompletion, onError, initMediaPlayer and the session's onStop also do.
    sendBroadcast(new Intent("UNBIND"));
  }

  /**
   * Full gain recreates the player if needed, restarts it, restores volume 1.0 and shows the pause
   * button. Permanent or transient loss pauses and shows the play button. Ducking lowers both
   * channels to 0.1, and only while playing. Each branch swallows exceptions, so an
   * IllegalStateException from the player ends that branch without its remaining steps.
   */
  @Override
  public void onAudioFocusChange(int focusState) {
    // Invoked when the audio focus of the system is updated.
    switch (focusState) {
      case AudioManager.AUDIOFOCUS_GAIN:
        // Resume media playback.
        try {
          if (mediaPlayer == null) {
            // initMediaPlayer creates the player and starts asynchronous preparation; onPrepared
            // starts playback once it is ready.
            initMediaPlayer();
          }
          if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
          }
          // Restore normal volume level
          mediaPlayer.setVolume(1.0f, 1.0f);
          //update notification, cause play button may be showing instead of pause button
          updateNotification(PlaybackStatus.PLAYING);
        } catch (Exception e) {
        }
        break;
      case AudioManager.AUDIOFOCUS_LOSS:
        // Lost focus for an unbounded amount of time: pause playback
        try {
          if (mediaPlayer == null) {
            initMediaPlayer();
          }
          if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
          }
          updateNotification(PlaybackStatus.PAUSED);
        } catch (Exception e) {
        }
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        // Lost focus for a short time, but we have to stop
        // playback.
        // Pause playback
        try {
          if (mediaPlayer == null) {
            initMediaPlayer();
          }
          if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
          }
          updateNotification(PlaybackStatus.PAUSED);
        } catch (Exception e) {
        }
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        // Lost focus for a short time, but it's ok to keep playing
        // at an attenuated level
        // Lower the volume
        try {
          if (mediaPlayer.isPlaying()) {
            mediaPlayer.setVolume(0.1f, 0.1f);
          }
        } catch (Exception e) {
        }
        break;
      default:
        break;
    }
  }

  /**
   * Ends the whole service when the stream finishes: the player is stopped and released, the
   * notification removed, clients told to unbind, then the service stops.
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
    // Invoked when playback of a media source has completed.
    stopMedia();
    //stop the service
    if (mediaPlayer != null) {
      mediaPlayer.release();
    }
    removeNotification();
    sendBroadcast(new Intent("UNBIND"));
    stopSelf();
  }

  /**
   * Each of the three listed error codes broadcasts UNBIND and stops the service. Returning false
   * tells MediaPlayer the error was not handled, so it then calls onCompletion, which releases the
   * player.
   */
  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // Invoked when there has been an error during an asynchronous operation.
    switch (what) {
      case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:

        sendBroadcast(new Intent("UNBIND"));
        stopSelf();
        break;
      case MediaPlayer.MEDIA_ERROR_SERVER_DIED:

        sendBroadcast(new Intent("UNBIND"));
        stopSelf();
        break;
      case MediaPlayer.MEDIA_ERROR_UNKNOWN:

        sendBroadcast(new Intent("UNBIND"));
        stopSelf();
        break;
    }
    return false;
  }

  @Override
  public boolean onInfo(MediaPlayer mp, int what, int extra) {
    // Invoked to communicate some info.
    return false;
  }

  /**
   * Reached after prepareAsync in initMediaPlayer finishes, so playback starts on its own once the
   * stream is ready.
   */
  @Override
  public void onPrepared(MediaPlayer mp) {
    // Invoked when the media source is ready for playback.
    playMedia();
  }

  @Override
  public void onSeekComplete(MediaPlayer mp) {
    // Invoked indicating the completion of a seek operation.
  }

  @Override
  public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
    // Invoked indicating buffering status of
    // a media resource being streamed over the network.
  }

  /**
   * Reuses an existing player but re-attaches the listeners and resets it, because setDataSource
   * is only valid on a reset (idle) player. A null audioURL or a failing setDataSource broadcasts
   * UNBIND and stops the service. prepareAsync is still attempted, and any exception it throws is
   * ignored.
   */
  private void initMediaPlayer() {

    if (mediaPlayer == null) {
      mediaPlayer = new MediaPlayer(); //new MediaPlayer instance
    }
    // Set up MediaPlayer event listeners
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnSeekCompleteListener(this);
    mediaPlayer.setOnInfoListener(this);
    // Reset so that the MediaPlayer is not pointing to another data source
    mediaPlayer.reset();
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    // Set the data source to the mediaFile location
    try {
      if (audioURL != null) {
        mediaPlayer.setDataSource(audioURL);
      } else {
        sendBroadcast(new Intent("UNBIND"));
        stopSelf();
      }
    } catch (Exception e) {
      sendBroadcast(new Intent("UNBIND"));
      stopSelf();
    }
    try {
      mediaPlayer.prepareAsync();
    } catch (Exception e) {
    }
  }

  /**
   * Expects a non-null, prepared player; onPrepared is its only caller.
   */
  private void playMedia() {
    if (!mediaPlayer.isPlaying()) {
      mediaPlayer.start();
    }
  }

  private void stopMedia() {
    // Safe to call before any player exists, as onCompletion and onDestroy may do.
    if (mediaPlayer == null) return;
    try {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Pause and resume are both null-checked and swallow the IllegalStateException MediaPlayer
   * throws in a wrong state, so session callbacks can call them at any time.
   */
  private void pauseMedia() {
    try {
      if (mediaPlayer != null && mediaPlayer.isPlaying()) {
        mediaPlayer.pause();
      }
    } catch (IllegalStateException ignored) {
    }
  }

  private void resumeMedia() {
    try {
      if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
        mediaPlayer.start();
      }
    } catch (IllegalStateException ignored) {
    }
  }

  private boolean requestAudioFocus() {
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // Starts at 0, which is not AUDIOFOCUS_REQUEST_GRANTED, so a missing AudioManager makes the
    // method return false.
    int result = 0;
    if (audioManager != null) {
      // Request audio focus for playback
      result = audioManager.requestAudioFocus(this,
              AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      //Focus gained
      return true;
    } else {
      //Could not gain focus
      return false;
    }
  }

  private boolean removeAudioFocus() {
    // If audioManager was never assigned, the call throws and the catch returns false.
    try {
      if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
              audioManager.abandonAudioFocus(this)) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      return false;
    }
  }

  private void registerBecomingNoisyReceiver() {
    IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    registerReceiver(becomingNoisyReceiver, intentFilter);
  }

  /**
   * Chooses the first notification action: PLAYING shows a pause icon sending ACTION_PAUSE, PAUSED
   * shows a play icon sending ACTION_PLAY.
   */
  public enum PlaybackStatus {
    PLAYING,
    PAUSED
  }

  public class LocalBinder extends Binder {
    public MediaPlayerService getService() {
      return MediaPlayerService.this;
    }
  }

  @Nullable
  @Override
  public MediaBrowserServiceCompat.BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
    // Returning null accepts no MediaBrowser client, so the service is reached only through
    // LocalBinder and start intents.
    return null;
  }

  @Override
  public void onLoadChildren(@NonNull String parentId, @NonNull MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {

  }

  /**
   * Creates the session at most once, with a broadcast PendingIntent to the androidx
   * MediaButtonReceiver as its media-button target. The callback below is where transport commands
   * change playback: play resumes and pause pauses, each redrawing the notification. Stop
   * broadcasts UNBIND and stops the service, after which onDestroy releases the player.
   */
  private void initMediaSession() {
    if (mediaSession != null) return; //mediaSession exists

    ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
    Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
    mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
    PendingIntent pendingMediaButtonIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);

    mediaSession = new MediaSessionCompat(this, "AudioPlayer", mediaButtonReceiver, pendingMediaButtonIntent);
    mediaSession.setMediaButtonReceiver(pendingMediaButtonIntent);
    mediaSession.setActive(true);

    // Get MediaSessions transport controls
    transportControls = mediaSession.getController().getTransportControls();
    // set MediaSession ready to receive media commands
    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    // Attach Callback to receive MediaSession updates
    mediaSession.setCallback(new MediaSessionCompat.Callback() {
      // Implement callbacks
      @Override
      public void onPlay() {
        super.onPlay();
        resumeMedia();
        updateNotification(PlaybackStatus.PLAYING);
      }

      @Override
      public void onPause() {
        super.onPause();
        pauseMedia();
        updateNotification(PlaybackStatus.PAUSED);

      }

      @Override
      public void onStop() {
        super.onStop();
        sendBroadcast(new Intent("UNBIND"));
        stopSelf();
      }
    });
  }

  /**
   * Redraws the notification for the given state; unlike buildNotification it does not call
   * startForeground. The two actions are added play/pause first and stop second, which is what
   * indices 0 and 1 in the compact view refer to. A missing session or a failing notify stops the
   * service.
   */
  private void updateNotification(PlaybackStatus playbackStatus) {
    int notificationAction = R.drawable.ic_pause_white_36dp;//needs to be initialized
    PendingIntent play_pauseAction = null;

    if (playbackStatus == PlaybackStatus.PLAYING) {
      notificationAction = R.drawable.ic_pause_white_36dp;
      play_pauseAction = playbackAction(1);
    } else if (playbackStatus == PlaybackStatus.PAUSED) {
      notificationAction = R.drawable.ic_play_arrow_white_36dp;
      play_pauseAction = playbackAction(0);
    }
    // The resource color is the default; the AppSettings theme color replaces it, and if that
    // lookup throws the default stays.
    int color = getResources().getColor(R.color.mchat_purple);
    try {
      color = AppSettings.getInstance(this).getThemeColor();
    } catch (Exception e) {
    }
    if (mediaSession != null) {

      // Create a new Notification
      androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this, "org.telnovik.service.audio_only.MediaPlayerService")
              .setShowWhen(false)
              .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                      // Attach our MediaSession token
                      .setMediaSession(mediaSession.getSessionToken())
                      // Show our playback controls in the compact view
                      .setShowActionsInCompactView(new int[]{0, 1}))
              //set Notification color
              .setColor(color)
              // Set the Notification small icon
              .setSmallIcon(android.R.drawable.stat_sys_headset);

      // Names shorter than two characters become "Unknown", as in buildNotification.
      if (channelName == null || channelName.length() < 2) channelName = "Unknown";
      // Capitalises only the first letter, e.g. "lofi" becomes "Lofi"; the length check above
      // keeps substring(0, 1) in range.
      notificationBuilder.setContentTitle(channelName.substring(0, 1).toUpperCase() + channelName.substring(1, channelName.length()));

      notificationBuilder
              // Set Notification content information
              .setContentText(streamTitle)
              .setAutoCancel(false)
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setPriority(1)
              .setVisibility(1)
              // Add pause/play button
              .addAction(notificationAction, "pause", play_pauseAction)
              .addAction(R.drawable.ic_stop_white_36dp, "stop", playbackAction(2));

      try {
        // Build the notification and display it
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notificationBuilder.build());
      } catch (Exception ignored) {
        stopSelf();
      }
    } else {
      stopSelf();
    }
  }

  private void removeNotification() {
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager != null) {
      notificationManager.cancel(NOTIFICATION_ID);
    }
  }

  /**
   * Maps 0 to ACTION_PLAY, 1 to ACTION_PAUSE and 2 to ACTION_STOP, using the number as the request
   * code too, so the three service PendingIntents stay distinct; any other number returns null.
   */
  private PendingIntent playbackAction(int actionNumber) {
    Intent playbackAction = new Intent(this, MediaPlayerService.class);
    switch (actionNumber) {
      case 0:
        playbackAction.setAction(ACTION_PLAY);
        return PendingIntent.getService(this, actionNumber, playbackAction, 0);
      case 1:
        playbackAction.setAction(ACTION_PAUSE);
        return PendingIntent.getService(this, actionNumber, playbackAction, 0);
      case 2:
        playbackAction.setAction(ACTION_STOP);
        return PendingIntent.getService(this, actionNumber, playbackAction, 0);
      default:
        break;
    }
    return null;
  }

  /**
   * Builds the same notification as updateNotification but also promotes the service with
   * startForeground. Before initMediaSession has run, as when called from onCreate, it posts a
   * plain "Audio Loading.." notification with no media style and empty text instead. In both
   * branches, errors while building or posting are ignored and the service keeps running.
   */
  private void buildNotification(PlaybackStatus playbackStatus) {
    int notificationAction = R.drawable.ic_pause_white_36dp;//needs to be initialized
    PendingIntent play_pauseAction = null;

    //Build a new notification according to the current state of the MediaPlayer
    if (playbackStatus == PlaybackStatus.PLAYING) {
      notificationAction = R.drawable.ic_pause_white_36dp;
      //create the pause action
      play_pauseAction = playbackAction(1);
    } else if (playbackStatus == PlaybackStatus.PAUSED) {
      notificationAction = R.drawable.ic_play_arrow_white_36dp;
      //create the play action
      play_pauseAction = playbackAction(0);
    }
    int color = getResources().getColor(R.color.mchat_purple);
    try {
      color = AppSettings.getInstance(this).getThemeColor();
    } catch (Exception e) {
    }
    if (mediaSession != null) {
      // Create a new Notification
      androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this, "org.telnovik.service.audio_only.MediaPlayerService")
              .setShowWhen(false)
              .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                      // Attach our MediaSession token
                      .setMediaSession(mediaSession.getSessionToken())
                      // Show our playback controls in the compact view
                      .setShowActionsInCompactView(new int[]{0, 1}))
              //set Notification color
              .setColor(color)
              // Set the Notification small icon
              .setSmallIcon(android.R.drawable.stat_sys_headset);

      if (channelName == null || channelName.length() < 2) {
        channelName = "Unknown";
      }
      notificationBuilder.setContentTitle(channelName.substring(0, 1).toUpperCase() + channelName.substring(1, channelName.length()));
      notificationBuilder
              // Set Notification content information
              .setContentText(streamTitle)
              .setAutoCancel(false)
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setPriority(1)
              .setVisibility(1)
              // Add pause/play button
              .addAction(notificationAction, "pause", play_pauseAction)
              .addAction(R.drawable.ic_stop_white_36dp, "stop", playbackAction(2));

      try {
        // Build the notification and display it
        Notification notification = notificationBuilder.build();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        startForeground(NOTIFICATION_ID, notification);
      } catch (Exception ignored) {
      }
    } else {
      androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this, "org.telnovik.service.audio_only.MediaPlayerService")
              .setShowWhen(false)
              //set Notification color
              .setColor(color)
              // Set the Notification small icon
              .setSmallIcon(android.R.drawable.stat_sys_headset);

      notificationBuilder.setContentTitle("Audio Loading..")
              // Set Notification content information
              .setContentText("")
              .setAutoCancel(false)
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setPriority(1)
              .setVisibility(1)
              // Add pause/play button
              .addAction(notificationAction, "pause", play_pauseAction)
              .addAction(R.drawable.ic_stop_white_36dp, "stop", playbackAction(2));

      try {
        // Build the notification and display it
        Notification notification = notificationBuilder.build();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        startForeground(NOTIFICATION_ID, notification);
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Sends at most one command, since the checks are chained with else-if; a null intent or a null
   * action returns at once.
   */
  private void handleIncomingActions(Intent playbackAction) {
    if (playbackAction == null || playbackAction.getAction() == null) return;

    String actionString = playbackAction.getAction();
    if (actionString.equalsIgnoreCase(ACTION_PLAY)) {
      if (transportControls != null) {
        transportControls.play();
      }
    } else if (actionString.equalsIgnoreCase(ACTION_PAUSE)) {
      if (transportControls != null) {
        transportControls.pause();
      }
    } else if (actionString.equalsIgnoreCase(ACTION_STOP)) {
      if (transportControls != null) {
        transportControls.stop();
      }
    }
  }

}
