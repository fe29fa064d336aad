/*
 * Drives the app's media features from the chat screen: channel videos and clips, background audio
 * through the media service, casting a chosen stream quality, and in-chat live playback with its
 * quality and pause controls. Each test starts a fresh host through AppHost and opens a channel
 * with chatOn. It then polls with waitFor while network replies arrive on other threads and
 * main-thread work is drained. Where the platform would route starts, binds or session callbacks,
 * the tests deliver them by hand to the same service instance.
 */
package org.telnovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTransportControls;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.telnovik.services.MediaPlayerService;
import org.telnovik.view.activity.MainActivity;
import org.telnovik.view.activity.PlaylistCallback;
import org.telnovik.view.custom.ExoPlayerRecyclerView;

import app.adapter.ClipListAdapter;
import app.chat.ui.ChannelInfoFragment;
import app.chat.ui.ChatFragment;
import app.chat.ui.FindChannelsFragment;
import app.core.cast.CastSession;
import app.core.cast.MediaInfo;

/** The media jobs from the chat screen against the stand-in server (stubs/start.sh must be running). */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

  /**
   * Polls the condition every 50 ms and drains the main looper between tries. A condition that is
   * already true returns at once; after 10 s the assertion fails with the given description.
   */
  private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean()) {
      assertTrue(what, System.currentTimeMillis() < end);
      ShadowLooper.idleMainLooper();
      Thread.sleep(50);
    }
  }

  /**
   * Joins the channel with its '#' prefix, finds the chat fragment by its tag, and waits until it
   * reports a current channel, so callers get a chat screen already on that channel.
   */
  private static ChatFragment chatOn(MainActivity activity, String channel) throws InterruptedException {
    activity.joinChannel("#" + channel, true);
    ShadowLooper.idleMainLooper();
    ChatFragment chat = (ChatFragment) activity.getSupportFragmentManager().findFragmentByTag("chat");
    waitFor("channel opened", () -> chat.getCurrentChannel() != null);
    return chat;
  }

  /**
   * Null when there is no player or no current item, so waitFor can poll before the player exists
   * without a null check of its own.
   */
  private static Uri playing(SimpleExoPlayer player) {
    return player == null || player.getCurrentMediaItem() == null ? null : player.getCurrentMediaItem().playbackProperties.uri;
  }

  /**
   * Opens alice's info screen and its videos section, plays the first clip there, then plays the
   * first past broadcast in the chat player. Last, it plays a top clip from the find-channels
   * screen.
   */
  @Test
  public void channelVideosAndClipsPlay() throws Exception {
    MainActivity activity = AppHost.start().get();
    ChatFragment chat = chatOn(activity, "alice");
    shadowOf(activity).clickMenuItem(R.id.menu_channel_info);
    ShadowLooper.idleMainLooper();
    ChannelInfoFragment info = (ChannelInfoFragment) activity.getSupportFragmentManager().findFragmentByTag("channel_info");
    info.getView().findViewById(R.id.videos_link_t).performClick();
    ShadowLooper.idleMainLooper();
    RecyclerView past = info.getView().findViewById(R.id.past_broadcasts_recyclerview);
    RecyclerView clips = info.getView().findViewById(R.id.clips_recyclerview);
    // Both lists fill from network replies, so the wait needs at least one row in each.
    waitFor("past broadcasts", () -> past.getChildCount() > 0 && clips.getChildCount() > 0);

    // A clip tap loads into the adapter's own player, and its item is read right after one drain
    // of the looper.
    clips.getChildAt(0).findViewById(R.id.container).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("https://clips-media-assets2.twitch.tv/HappyClipOne.mp4",
        playing(((ClipListAdapter) clips.getAdapter()).clipView.player).toString());

    past.getChildAt(0).findViewById(R.id.container).performClick();
    waitFor("video plays", () -> playing(ChatFragment.getPlayer(chat)) != null);
    Uri video = playing(ChatFragment.getPlayer(chat));
    assertEquals("/vod/5001", video.getPath());
    // The video's access token travels in the nauth query and must name the same video id as the
    // path.
    assertTrue(video.getQueryParameter("nauth").contains("\"vod_id\":\"5001\""));
    // The stand-in server answers the video's playlist only to a token with its signature.
    waitFor("video playlist read", () -> ChatFragment.getPlayer(chat).getCurrentManifest() != null);

    shadowOf(activity).clickMenuItem(R.id.menu_find_channels);
    ShadowLooper.idleMainLooper();
    FindChannelsFragment find = null;
    // The find-channels screen is searched among all fragments rather than by a tag; the last
    // match is kept.
    for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof FindChannelsFragment) find = (FindChannelsFragment) f;
    ExoPlayerRecyclerView top = find.clipsRecycler;
    waitFor("top clips", () -> top.getChildCount() > 0);
    top.getChildAt(0).findViewById(R.id.mediaContainer).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("https://clips-media-assets2.twitch.tv/HappyClipOne.mp4", playing(top.player).toString());
    // The stand-in has no video files: the clip fails before it shows, and a second tap tries it again.
    waitFor("clip fails after its retries", () -> {
      // Each poll also moves the main looper's clock by a second, so the player's retry delays
      // pass within the 10 s real-time limit.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      return top.player.getPlayerError() != null;
    });
    top.getChildAt(0).findViewById(R.id.mediaContainer).performClick();
    ShadowLooper.idleMainLooper();
    // After the failure, the second tap must leave the first row as the playing position.
    assertEquals(0, top.playingPosition);
  }

  /**
   * Plays alice's stream and switches to audio only. It then follows the audio service from its
   * start through its notification, a play with an empty channel name, and the notification's
   * stop.
   */
  @Test
  public void audioOnlyPlaysInTheBackgroundUntilItsNotificationStops() throws Exception {
    MainActivity activity = AppHost.start().get();
    Application app = RuntimeEnvironment.getApplication();
    // The device's part: the service instance that a start and a bind reach.
    ServiceController<MediaPlayerService> audio = Robolectric.buildService(MediaPlayerService.class);
    ComponentName component = new ComponentName(app, MediaPlayerService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(component, audio.get().onBind(null));
    ChatFragment chat = chatOn(activity, "alice");
    chat.getView().findViewById(R.id.play).performClick();
    // The chat's stream URL and display name both come from network replies, and the notification
    // title checked below depends on the name.
    waitFor("stream and its title", () -> !ChatFragment.getChatUrl(chat).isEmpty() && !ChatFragment.getDisplayName(chat).isEmpty());

    shadowOf(activity).clickMenuItem(R.id.menu_audio_only);
    // A one-slot array lets the polling lambda hand the found intent back out.
    Intent[] start = new Intent[1];
    waitFor("audio service started", () -> (start[0] = startedService(app, component)) != null);
    String url = start[0].getStringExtra("audioURL");
    assertEquals("https://usher.ttvnw.net/hls/live/alice/audio_only/index.m3u8", url);
    // The device's part: the audio stream's data, and the start reaching the service.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
    // The start carries the audio URL; flags 0 and start id 1 make it the service's first start.
    audio.withIntent(start[0]).create().startCommand(0, 1);
    ShadowLooper.idleMainLooper();
    MediaPlayerService service = audio.get();
    assertTrue(service.mediaPlayer.isPlaying());
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    assertEquals(DataSource.toDataSource(url), shadowOf(service.mediaPlayer).getDataSource());
    Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(MediaPlayerService.NOTIFICATION_ID);
    assertEquals("Alice", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Any% attempts, chat decides the route", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // The notification's first action pauses and the second stops; the second one is sent at the
    // end.
    assertEquals("pause", shown.actions[0].title.toString());
    assertEquals("stop", shown.actions[1].title.toString());

    // A start naming the channel only '#' with the play action: the session's play names no channel.
    audio.withIntent(new Intent(MediaPlayerService.ACTION_PLAY).putExtra("channelName", "#")).startCommand(0, 2);
    // The object in the framework session's mCallback field holds the app's callback in its own
    // mCallback field, and onPlay is called on that callback directly.
    Object session = ReflectionHelpers.getField(service.mediaSession.getMediaSession(), "mCallback");
    ((MediaSession.Callback) ReflectionHelpers.getField(session, "mCallback")).onPlay();
    ShadowLooper.idleMainLooper();
    assertEquals("Unknown", shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(MediaPlayerService.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE));

    // Sending the stop action's pending intent records a service start, which startedService reads
    // back.
    shown.actions[1].actionIntent.send();
    Intent stop = startedService(app, component);
    assertEquals(MediaPlayerService.ACTION_STOP, stop.getAction());
    audio.withIntent(stop).startCommand(0, 2);  // the device delivers the notification's start
    // The stop start must reach the session's transport controls, whose shadow records it as the
    // last action.
    MediaController controller = (MediaController) service.mediaSession.getController().getMediaController();
    ShadowTransportControls controls = Shadow.extract(controller.getTransportControls());
    assertEquals(PlaybackState.ACTION_STOP, controls.getLastPerformedAction());
    // The device's part: the system hands the session's controls on to the session's callback.
    Object dispatch = ReflectionHelpers.getField(service.mediaSession.getMediaSession(), "mCallback");
    ((MediaSession.Callback) ReflectionHelpers.getField(dispatch, "mCallback")).onStop();
    ShadowLooper.idleMainLooper();
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertTrue(shadowOf(app).getUnboundServiceConnections().contains(MainActivity.getServiceConnection(activity)));
  }

  /** The latest start of the given service the app asked for. */
  private static Intent startedService(Application app, ComponentName component) {
    // Walks every recorded start in order and keeps the last one whose component matches; null
    // when none does.
    Intent latest = null;
    for (Intent started : shadowOf(app).getAllStartedServices()) {
      if (component.equals(started.getComponent())) latest = started;
    }
    return latest;
  }

  /**
   * Casts alice's stream at the second quality. It then feeds a master playlist straight into
   * PlaylistCallback and checks that the first label casts the 720p variant, not the audio-only
   * one listed first.
   */
  @Test
  public void castTakesTheChosenQualityWithTitleAndLogo() throws Exception {
    MainActivity activity = AppHost.start().get();
    ChatFragment chat = chatOn(activity, "alice");
    chat.getView().findViewById(R.id.play).performClick();
    waitFor("stream and its title", () -> !ChatFragment.getChatUrl(chat).isEmpty() && !ChatFragment.getDisplayName(chat).isEmpty());
    // While the stream plays the user connects a cast device, then plays the stream again.
    CastSession session = new CastSession();
    // With a cast session started, the next play must offer the quality dialog, which the wait
    // below expects.
    activity.onCastSessionStarted(session);
    chat.getView().findViewById(R.id.play).performClick();
    waitFor("quality dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    ListView qualities = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    // Only two qualities are offered, the higher one first.
    assertEquals(2, qualities.getAdapter().getCount());
    assertEquals("720x1280 3Mb/s", qualities.getAdapter().getItem(0));
    assertEquals("480x852 1Mb/s", qualities.getAdapter().getItem(1));
    // Picking the second row must cast the 480p30 variant with the channel's stream title and
    // profile image.
    shadowOf(qualities).performItemClick(1);
    waitFor("cast", () -> session.getMediaClient().loaded != null);
    MediaInfo media = session.getMediaClient().loaded;
    assertEquals("https://usher.ttvnw.net/hls/live/alice/480p30/index.m3u8", media.url);
    assertEquals("Any% attempts, chat decides the route", media.title);
    assertEquals("https://static-cdn.jtvnw.net/jtv_user_pictures/alice-profile_image-300x300.png", media.imageUrl);

    // A master playlist with its audio-only variant first: the first label still casts its own stream.
    Dialog before = ShadowDialog.getLatestDialog();
    String url = "https://usher.ttvnw.net/api/channel/hls/alice.m3u8", live = "https://usher.ttvnw.net/hls/live/alice/";
    // The response is built in place: status 200, with a body whose first variant is audio only
    // (160000 b/s, one audio codec) and whose second is 1280x720 at 3000000 b/s.
    new PlaylistCallback(activity, false, url).onResponse(null, new okhttp3.Response.Builder()
        .request(new okhttp3.Request.Builder().url(url).build()).protocol(okhttp3.Protocol.HTTP_1_1).code(200).message("OK")
        .body(okhttp3.ResponseBody.create(null, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=160000,CODECS=\"mp4a.40.2\"\n" + live
            + "audio_only/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=3000000,RESOLUTION=1280x720\n" + live + "chunked/index.m3u8\n")).build());
    waitFor("quality dialog", () -> ShadowDialog.getLatestDialog() != before);
    // Cleared so that the wait sees only the load caused by this pick.
    session.getMediaClient().loaded = null;
    shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
    waitFor("cast", () -> session.getMediaClient().loaded != null);
    // Row 0 must cast the chunked variant, even though the audio-only entry comes first in the
    // playlist.
    assertEquals(live + "chunked/index.m3u8", session.getMediaClient().loaded.url);
  }

  /**
   * Casts alice and then bob in one session, checking that each cast carries the URL, title and
   * image of the channel then playing, not the earlier one's.
   */
  @Test
  public void castAfterSwitchingChannelsTakesTheNewChannelsTitle() throws Exception {
    MainActivity activity = AppHost.start().get();
    CastSession session = new CastSession();
    activity.onCastSessionStarted(session);
    // Each pair is a channel and the stream title its cast must carry.
    String[][] channels = {{"alice", "Any% attempts, chat decides the route"}, {"bob", "Piano requests"}};
    for (String[] c : channels) {
      Dialog before = ShadowDialog.getLatestDialog();
      chatOn(activity, c[0]).getView().findViewById(R.id.play).performClick();
      // The earlier channel's dialog stays the latest until the new one appears, so the wait needs
      // a dialog different from it.
      waitFor("quality dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != before);
      // Cleared so that the earlier channel's load cannot satisfy the wait below.
      session.getMediaClient().loaded = null;
      shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
      waitFor("cast", () -> session.getMediaClient().loaded != null);
      MediaInfo media = session.getMediaClient().loaded;
      assertEquals("https://usher.ttvnw.net/hls/live/" + c[0] + "/480p30/index.m3u8", media.url);
      assertEquals(c[1], media.title);
      assertEquals("https://static-cdn.jtvnw.net/jtv_user_pictures/" + c[0] + "-profile_image-300x300.png", media.imageUrl);
    }
  }

  /**
   * Registers an H.264 decoder and plays alice's live stream in the chat player. It checks the
   * signed master playlist and its variants, then picks 480p from the quality list and waits for
   * that track to play without an error.
   */
  @Test
  public void liveStreamPlaysInTheChatScreen() throws Exception {
    // The device's part: an H.264 decoder (and the player library forgets decoders it listed before).
    MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
    // The decoder offers the AVC baseline profile at level 4.2 with flexible YUV 4:2:0 output,
    // built on a 1920x1080 AVC format.
    CodecProfileLevel baseline = new CodecProfileLevel();
    baseline.profile = CodecProfileLevel.AVCProfileBaseline;
    baseline.level = CodecProfileLevel.AVCLevel42;
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.avc.decoder").setCapabilities(
        CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setProfileLevels(new CodecProfileLevel[] {baseline})
            .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
    MediaCodecUtil.clearDecoderInfoCache();
    MainActivity activity = AppHost.start().get();
    ChatFragment chat = chatOn(activity, "alice");
    chat.getView().findViewById(R.id.play).performClick();
    ShadowLooper.idleMainLooper();
    waitFor("stream prepared", () -> playing(ChatFragment.getPlayer(chat)) != null);
    Uri source = playing(ChatFragment.getPlayer(chat));
    assertEquals("/api/channel/hls/alice.m3u8", source.getPath());
    // The master playlist URL must carry a token that names the channel, together with a sig
    // value.
    assertTrue(source.getQueryParameter("token").contains("\"channel\":\"alice\""));
    assertNotNull(source.getQueryParameter("sig"));
    // The stand-in server answers the master playlist only to a token with its signature.
    waitFor("master playlist read", () -> ChatFragment.getPlayer(chat).getCurrentManifest() != null);
    List<String> variants = new ArrayList<>();
    // The variants are read in the playlist's order: chunked, 480p30, then audio only.
    for (HlsMasterPlaylist.Variant v : ((HlsManifest) ChatFragment.getPlayer(chat).getCurrentManifest()).masterPlaylist.variants)
      variants.add(v.url.toString());
    assertEquals(Arrays.asList("https://usher.ttvnw.net/hls/live/alice/chunked/index.m3u8",
        "https://usher.ttvnw.net/hls/live/alice/480p30/index.m3u8", "https://usher.ttvnw.net/hls/live/alice/audio_only/index.m3u8"), variants);

    // The player learns the video tracks from a segment; the user opens the quality list and picks 480p.
    DefaultTrackSelector selector = ChatFragment.getTrackSelector(chat);
    waitFor("tracks read", () -> selector.getCurrentMappedTrackInfo() != null);
    chat.getView().findViewById(R.id.quality_video).performClick();
    ShadowLooper.idleMainLooper();
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The track list sits in the dialog's custom frame, inside a scroll view, as that view's first
    // child.
    ViewGroup list = (ViewGroup) ((ScrollView) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).getChildAt(0);
    List<String> shown = new ArrayList<>();
    // Only enabled CheckedTextView rows are counted, so other children and disabled rows are left
    // out.
    for (int i = 0; i < list.getChildCount(); i++)
      if (list.getChildAt(i) instanceof CheckedTextView && list.getChildAt(i).isEnabled()) shown.add(((CheckedTextView) list.getChildAt(i)).getText().toString());
    assertEquals(Arrays.asList("None", "Auto", "1280 × 720, 3.00 Mbps", "852 × 480, 1.40 Mbps"), shown);
    // The last row is the 852 × 480 track.
    list.getChildAt(list.getChildCount() - 1).performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(dialog.isShowing());
    TrackGroupArray groups = selector.getCurrentMappedTrackInfo().getTrackGroups(0);
    // The pick must become an override on renderer 0 for track group 0, track 1.
    assertEquals(new DefaultTrackSelector.SelectionOverride(0, 1), selector.getParameters().getSelectionOverride(0, groups));
    SimpleExoPlayer player = ChatFragment.getPlayer(chat);
    // Waits until the first renderer's selection holds exactly one format, and that format is 480
    // pixels high.
    waitFor("480p playing", () -> player.getCurrentTrackSelections().get(0) != null
        && player.getCurrentTrackSelections().get(0).length() == 1 && player.getCurrentTrackSelections().get(0).getFormat(0).height == 480);
    assertEquals(null, player.getPlayerError());
  }

  /**
   * Waits for the live banner and plays, then shows the player controls. It checks that every
   * control in the pause button's row has a drawable before pausing.
   */
  @Test
  public void aPlayingLiveStreamPausesFromItsControlsEachWithItsWord() throws Exception {
    MainActivity activity = AppHost.start().get();
    ChatFragment chat = chatOn(activity, "alice");
    // Play is pressed only once the live banner is visible.
    waitFor("the live banner", () -> chat.getView().findViewById(R.id.live_video_banner).getVisibility() == View.VISIBLE);
    chat.getView().findViewById(R.id.play).performClick();
    PlayerView video = chat.getView().findViewById(R.id.video_view2);
    View pause = video.findViewById(R.id.exo_pause);
    // The user waits for the picture, then taps it for the controls.
    waitFor("the pause control", () -> {
      // Each poll moves the main looper's clock by 100 ms and shows the controller again, until
      // the pause control is actually on screen.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      video.showController();
      return pause.isShown();
    });
    ViewGroup row = (ViewGroup) pause.getParent();
    for (int i = 0; i < row.getChildCount(); i++) {
      ImageView control = (ImageView) row.getChildAt(i);
      // A control counts as showing its word only when its drawable exists and has a positive
      // intrinsic width; the control's id leads the failure message.
      assertTrue(control.getId() + " shows its word", control.getDrawable() != null && control.getDrawable().getIntrinsicWidth() > 0);
    }
    pause.performClick();
    // Pausing clears play-when-ready at once, while the swap to the play control is waited for
    // below.
    assertFalse(ChatFragment.getPlayer(chat).getPlayWhenReady());
    waitFor("the play control", () -> video.findViewById(R.id.exo_play).isShown() && !pause.isShown());
  }
}
