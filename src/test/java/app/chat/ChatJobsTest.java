/*
 * Robolectric tests of the chat screen's jobs against a chat server reached over TLS: joining
 * channels from the drawer, rendering lines with timestamp, colour, badges and emotes, sending as
 * a logged-in or anonymous user, moderation notices, hosting, chat limits and a player reload.
 * Peer acts as another client: it logs in, a daemon thread queues every line it receives, and
 * await consumes that queue under a shrinking deadline. Each test wipes the settings, then start()
 * saves the drawer's channels and launches the app. waitFor, line and drawerSwitch poll while
 * idling the main looper, because server lines arrive asynchronously.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLSocketFactory;

import org.joda.time.format.DateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.telnovik.AppHost;
import org.telnovik.R;
import org.telnovik.view.activity.MainActivity;

import app.adapter.ChannelPagerAdapter;
import app.chat.emoticon.AppSettings;
import app.chat.ui.ChatFragment;
import app.ui.theme.ChannelKeys;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

  /** A second chat client, as another viewer's program: raw lines over TLS to the stub's IRC side. */
  static class Peer implements AutoCloseable {
    final Socket socket;
    final BufferedWriter out;
    /**
     * Filled by the reader thread and drained by await, so each received line is returned at most
     * once.
     */
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    Peer(String nick, String token) throws IOException {
      socket = SSLSocketFactory.getDefault().createSocket("irc.chat.twitch.tv", 443);
      out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      // The reader ends quietly when the socket closes or a read fails; after that the queue only
      // shrinks.
      Thread reader = new Thread(() -> {
        try {
          for (String line; (line = in.readLine()) != null; ) lines.add(line);
        } catch (IOException ignored) {
        }
      });
      // A daemon thread, so a peer left open never keeps the JVM alive after the tests.
      reader.setDaemon(true);
      reader.start();
      send("PASS oauth:" + token);
      send("NICK " + nick);
      // Requests tags, commands and membership, so this client also receives other users' JOIN and
      // PART lines and tagged messages, which the tests await.
      send("CAP REQ :twitch.tv/tags twitch.tv/commands twitch.tv/membership");
    }

    void send(String line) throws IOException {
      // The flush puts each line on the socket at once instead of leaving it in the
      // BufferedWriter.
      out.write(line + "\r\n");
      out.flush();
    }

    /** The first line that contains text, waiting up to 20 s. */
    String await(String text) throws InterruptedException {
      long end = System.currentTimeMillis() + 20000;
      // Each poll waits only for the time left, so the total wait stays at 20 s; with a negative
      // remainder poll still returns a queued line at once, or null. Lines that don't match are
      // consumed and lost, so successive awaits must look for lines in arrival order.
      for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
        if (line.contains(text)) return line;
      }
      return null;
    }

    @Override
    public void close() throws IOException {
      socket.close();
    }
  }

  /**
   * Unlike ChatFeaturesTest.waitFor, this returns false on timeout after one last idle and check,
   * so callers can fail with their own message.
   */
  static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper();
      if (condition.getAsBoolean()) return true;
      Thread.sleep(50);
    }
    ShadowLooper.idleMainLooper();
    return condition.getAsBoolean();
  }

  static final String ALICE_TOKEN = "alicetoken000000000000000000000"; // stubs/server/data.txt
  static final String HEIDI_TOKEN = "heiditoken000000000000000000000";
  static final String RUUD_TOKEN = "ruudtoken0000000000000000000000";

  MainActivity activity;
  ChatFragment chat;

  @Before
  public void freshSettings() {
    AppSettings.instance = new AppSettings(RuntimeEnvironment.getApplication());   // the singleton would keep the previous test's application
    settings().editor.clear().commit();   // and the settings file outlives a test
  }

  @After
  public void stopChat() {
    if (AppHost.ircService != null) AppHost.ircService.getConnection().stopChatThread();
  }

  /** Starts the app with these channels saved in the drawer, and waits until chat is connected. */
  void start(String... saved) throws Exception {
    // Saved with addTwitchChannel and ChannelKeys.keyOf before the app starts, so the drawer lists
    // these channels at launch.
    for (String channel : saved) settings().addTwitchChannel(ChannelKeys.keyOf(channel));   // as a join saves it
    activity = AppHost.start().get();
    chat = (ChatFragment) activity.getSupportFragmentManager().findFragmentByTag("chat");
    // The connection's active flag marks chat as connected; the assertion fails after the 20 s
    // wait.
    assertTrue("connected to chat", waitFor(() -> AppHost.ircService.getConnection().active.get()));
  }

  static AppSettings settings() {
    return AppSettings.getInstance(RuntimeEnvironment.getApplication());
  }

  RecyclerView drawer() {
    RecyclerView drawer = activity.findViewById(R.id.channel_list);
    // Measured and laid out at 600 by 1200 px so the RecyclerView creates its row views; an unlaid
    // list has no children to search.
    drawer.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
    drawer.layout(0, 0, 600, 1200);
    return drawer;
  }

  /** The switch of a drawer row, as the user flips it. */
  SwitchCompat drawerSwitch(String channel) throws InterruptedException {
    // A row's name is filled in when the channel's user lookup answers.
    SwitchCompat[] found = new SwitchCompat[1];
    // The drawer is laid out again on every poll, because a row's name only appears once its
    // lookup answers; when several rows match, the last one wins.
    waitFor(() -> {
      RecyclerView drawer = drawer();
      for (int i = 0; i < drawer.getChildCount(); i++) {
        View row = drawer.getChildAt(i);
        if (((TextView) row.findViewById(R.id.channelName)).getText().toString().equalsIgnoreCase(channel)) {
          found[0] = row.findViewById(R.id.switchCompat);
        }
      }
      return found[0] != null;
    });
    // waitFor returns false on timeout, so a missing row is reported here by name.
    if (found[0] == null) throw new AssertionError("no drawer row for " + channel);
    return found[0];
  }

  /** Joins through the drawer and waits for the channel's page. */
  ChannelPagerAdapter.ChannelPage join(String channel) throws Exception {
    SwitchCompat flip = drawerSwitch(channel);
    flip.performClick();
    // A join counts only when the switch shows checked and the pager has a page for #channel.
    assertTrue("page of " + channel, flip.isChecked() && waitFor(() -> chat.pagerAdapter.indexOfChannel("#" + channel) >= 0));
    return chat.pagerAdapter.getPage(chat.pagerAdapter.indexOfChannel("#" + channel));
  }

  /** The page's list line that contains text, waiting up to 20 s; null if none came. */
  static SpannableString line(ChannelPagerAdapter.ChannelPage page, String text) throws InterruptedException {
    // A one-element array lets the lambda hand back the result; the last matching line in the list
    // wins.
    SpannableString[] found = new SpannableString[1];
    waitFor(() -> {
      synchronized (page.adapter.messages) {
        for (SpannableString s : page.adapter.messages) {
          if (s.toString().contains(text)) found[0] = s;
        }
      }
      return found[0] != null;
    });
    return found[0];
  }

  static int indexOf(ChannelPagerAdapter.ChannelPage page, SpannableString line) {
    // Used only to compare the relative order of lines already found.
    return page.adapter.messages.indexOf(line);
  }

  /** The chat screen shows a joined channel's page and its live chat. */
  @Test
  public void joinedChannelShowsItsLiveChat() throws Exception {
    // Timestamps are switched on before start, so each line begins with the time.
    settings().editor.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.key_show_timestamp), true).commit();
    try (Peer alice = new Peer("alice", ALICE_TOKEN)) {
      alice.send("JOIN #alice");
      // The other client joins first, so its own JOIN and 366 don't mix with the app's lines
      // awaited later.
      assertNotNull(alice.await("366"));
      start("alice");
      // The chat fragment's view must be the main container's first child.
      assertSame(chat.getView(), ((ViewGroup) activity.findViewById(R.id.main_container)).getChildAt(0));

      ChannelPagerAdapter.ChannelPage page = join("alice");
      assertEquals(1, chat.pagerAdapter.getCount());
      assertEquals("alice", chat.pagerAdapter.getPageTitle(0));
      // The page's list sits directly inside the view pager.
      assertSame(chat.viewPager, page.recyclerView.getParent());
      assertTrue(((TextView) activity.getSupportActionBar().getCustomView()).getText().toString().equalsIgnoreCase("alice"));
      // The app's own IRC connection joined: the other client sees it come in.
      assertNotNull(alice.await(" JOIN #alice"));

      alice.send("PRIVMSG #alice :Hello Kappa chat");
      alice.send("PRIVMSG #alice :second line");
      // The send time is taken right after sending; the stamp may be that minute or the one
      // before, which covers a minute boundary.
      long sent = System.currentTimeMillis();
      SpannableString first = line(page, "Alice: Hello Kappa chat");
      SpannableString second = line(page, "Alice: second line");
      assertNotNull(first);
      assertNotNull(second);
      assertTrue(indexOf(page, first) < indexOf(page, second));

      String text = first.toString();
      // Timestamp as the setting says, from the server's send time.
      String stamp = text.substring(0, 7);
      // The pattern [HH:mm] is seven characters, e.g. [09:05], which is why substring(0, 7) is the
      // stamp.
      assertTrue(stamp, stamp.equals(DateTimeFormat.forPattern("[HH:mm]").print(sent))
          || stamp.equals(DateTimeFormat.forPattern("[HH:mm]").print(sent - 60000)));
      int name = text.indexOf("Alice");
      ForegroundColorSpan colour = first.getSpans(name, name + 5, ForegroundColorSpan.class)[0];
      assertEquals(0xFFE04040, colour.getForegroundColor());
      // The name's colour span must cover exactly the five letters of Alice.
      assertEquals(name, first.getSpanStart(colour));
      assertEquals(name + 5, first.getSpanEnd(colour));
      // Badges (broadcaster, partner) stand as images between the timestamp and the name.
      assertEquals(2, first.getSpans(7, name, ImageSpan.class).length);
      // The emote is an image over its code.
      int kappa = text.indexOf("Kappa");
      // The emote's image span must start at the code.
      ImageSpan[] emote = first.getSpans(kappa, kappa + 5, ImageSpan.class);
      assertEquals(1, emote.length);
      assertEquals(kappa, first.getSpanStart(emote[0]));
      assertTrue(emote[0].getDrawable() instanceof BitmapDrawable);
      // The list on screen shows the line.
      page.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
      // Laid out at 1000 by 4000 px so the list binds its visible rows.
      page.recyclerView.layout(0, 0, 1000, 4000);
      boolean shown = false;
      for (int i = 0; i < page.recyclerView.getChildCount(); i++) {
        // The row's text view must show exactly the stored line, timestamp included.
        shown |= ((TextView) page.recyclerView.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(text);
      }
      assertTrue(shown);
    }
  }

  /** A logged-in user's line reaches the other client and shows as the user's own. */
  @Test
  public void loggedInUserSendsALine() throws Exception {
    settings().setUserName("heidi");   // as LoginFragment stores a login
    settings().setToken(HEIDI_TOKEN);
    try (Peer alice = new Peer("alice", ALICE_TOKEN)) {
      alice.send("JOIN #alice");
      assertNotNull(alice.await("366"));
      start("alice");
      ChannelPagerAdapter.ChannelPage page = join("alice");
      // The app's JOIN comes from the logged-in nick, so the token was accepted.
      assertNotNull(alice.await(":heidi!heidi@heidi.tmi.twitch.tv JOIN #alice"));
      // The own line's name comes from the channel's USERSTATE, which follows the join.
      assertTrue("USERSTATE", waitFor(() -> chat.getService().getChannel("#alice").statusText != null));

      ((EditText) chat.getView().findViewById(R.id.input)).setText("hello from heidi");
      chat.getView().findViewById(R.id.sendButton).performClick();
      // The other client must receive the line under the app user's nick.
      assertNotNull(alice.await(":heidi!heidi@heidi.tmi.twitch.tv PRIVMSG #alice :hello from heidi"));
      SpannableString own = line(page, ": hello from heidi");
      assertNotNull(own);
      assertTrue(own.toString(), own.toString().toLowerCase().contains("heidi: hello from heidi"));
      // A successful send clears the input.
      assertEquals("", ((EditText) chat.getView().findViewById(R.id.input)).getText().toString());
    }
  }

  /** Anonymous (justinfan) reads, but its send is refused and nothing goes out. */
  @Test
  public void anonymousCannotSend() throws Exception {
    try (Peer alice = new Peer("alice", ALICE_TOKEN)) {
      alice.send("JOIN #alice");
      assertNotNull(alice.await("366"));
      start("alice");
      ChannelPagerAdapter.ChannelPage page = join("alice");
      assertNotNull(alice.await(" JOIN #alice"));

      ((EditText) chat.getView().findViewById(R.id.input)).setText("anyone there");
      chat.getView().findViewById(R.id.sendButton).performClick();
      ShadowLooper.idleMainLooper();
      // The refusal shows as the please_login_before toast.
      assertEquals(activity.getString(R.string.please_login_before), ShadowToast.getTextOfLatestToast());
      alice.send("PRIVMSG #alice :reading works");
      assertNotNull(line(page, "Alice: reading works"));
      assertTrue(page.adapter.messages.stream().noneMatch(l -> l.toString().contains("anyone there")));
      alice.send("PING :mark");
      // Waiting for the server's PONG gives any line the app may have sent time to reach this
      // client before the check that none did.
      assertNotNull(alice.await("PONG"));
      assertTrue(alice.lines.stream().noneMatch(l -> l.contains("anyone there")));
    }
  }

  /** Two channels at once in pages and in the drawer; leaving one parts it and drops its page. */
  @Test
  public void severalChannelsAndLeavingOne() throws Exception {
    try (Peer alice = new Peer("alice", ALICE_TOKEN)) {
      alice.send("JOIN #alice,#bob");
      // The client joined both channels; the 366 for #bob, the second one, means both joins are
      // complete.
      assertNotNull(alice.await("366 alice #bob"));
      start("alice", "bob");
      join("alice");
      assertNotNull(alice.await(" JOIN #alice"));
      ChannelPagerAdapter.ChannelPage bob = join("bob");
      assertNotNull(alice.await(" JOIN #bob"));
      assertEquals(2, chat.pagerAdapter.getCount());
      assertEquals("alice", chat.pagerAdapter.getPageTitle(0));
      assertEquals("bob", chat.pagerAdapter.getPageTitle(1));
      // The most recently joined page becomes the current one.
      assertEquals(1, chat.viewPager.getCurrentItem());
      assertTrue(drawerSwitch("alice").isChecked());
      assertTrue(drawerSwitch("bob").isChecked());
      alice.send("PRIVMSG #bob :only in bob");
      assertNotNull(line(bob, "Alice: only in bob"));
      // A line said in #bob must not appear on page 0.
      assertTrue(chat.pagerAdapter.getPage(0).adapter.messages.stream().noneMatch(l -> l.toString().contains("only in bob")));

      // A second click on the switch parts the channel; with nobody logged in, the PART comes from
      // a justinfan nick.
      drawerSwitch("bob").performClick();
      String part = alice.await(" PART #bob");
      assertNotNull(part);
      assertTrue(part, part.startsWith(":justinfan"));
      // Only #alice's page remains, at index 0.
      assertEquals("alice", chat.pagerAdapter.getPageTitle(0));
      assertTrue(drawerSwitch("alice").isChecked());
      assertTrue(!drawerSwitch("bob").isChecked());
    }
  }

  /** A moderator's timeout, ban and clear; a NOTICE; sub and raid USERNOTICEs. */
  @Test
  public void moderationNoticesAndUserNotices() throws Exception {
    try (Peer alice = new Peer("alice", ALICE_TOKEN); Peer heidi = new Peer("heidi", HEIDI_TOKEN)) {
      alice.send("JOIN #alice");
      heidi.send("JOIN #alice");
      assertNotNull(alice.await("366"));
      assertNotNull(heidi.await("366"));
      alice.send("PRIVMSG #alice :/unban heidi");   // the stand-in server keeps bans between runs
      // Waiting for the unban_success notice makes sure heidi can speak before the app joins.
      assertNotNull(alice.await("unban_success"));
      start("alice");
      ChannelPagerAdapter.ChannelPage page = join("alice");
      assertNotNull(alice.await(" JOIN #alice"));

      // The channel's NOTICE and its sub and raid USERNOTICEs, sent as the app joins.
      assertNotNull(line(page, "This room is no longer in emote-only mode."));
      SpannableString sub = line(page, "heidi subscribed at Tier 1. They've subscribed for 3 months!");
      SpannableString subText = line(page, "Heidi: Hi chat");
      assertNotNull(sub);
      assertNotNull(subText);
      // The sub announcement is listed before the message that came with it.
      assertTrue(indexOf(page, sub) < indexOf(page, subText));
      assertNotNull(line(page, "15 raiders from Erin have joined!"));

      heidi.send("PRIVMSG #alice :first words");
      SpannableString words = line(page, "Heidi: first words");
      assertNotNull(words);
      alice.send("PRIVMSG #alice :/timeout heidi 30");
      assertNotNull(alice.await("timeout_success"));
      alice.send("PRIVMSG #alice :calm down");
      SpannableString calm = line(page, "Alice: calm down");
      assertNotNull(calm);
      SpannableString timeout = line(page, "heidi has been timed out for 30 seconds.");
      assertNotNull(timeout);
      // The timeout notice comes after the line it strikes through.
      assertTrue(indexOf(page, words) < indexOf(page, timeout));
      // Timed-out lines are struck through, as the default setting says.
      assertEquals(1, words.getSpans(0, words.length(), StrikethroughSpan.class).length);
      assertEquals(0, calm.getSpans(0, calm.length(), StrikethroughSpan.class).length);
      // No line consisting only of the timed-out name is added.
      assertTrue(page.adapter.messages.stream().noneMatch(m -> m.toString().equals("heidi")));

      alice.send("PRIVMSG #alice :/ban heidi");
      assertNotNull(alice.await("ban_success"));
      alice.send("PRIVMSG #alice :/clear");
      alice.send("PRIVMSG #alice :fresh start");
      SpannableString fresh = line(page, "Alice: fresh start");
      assertNotNull(fresh);
      SpannableString ban = line(page, "heidi has been banned.");
      SpannableString clear = line(page, "Chat was cleared by a moderator.");
      assertNotNull(ban);
      assertNotNull(clear);
      // Ban, clear and the next line appear in the order they were sent, and the clear leaves
      // earlier lines in the list.
      assertTrue(indexOf(page, calm) < indexOf(page, ban));
      assertTrue(indexOf(page, ban) < indexOf(page, clear));
      assertTrue(indexOf(page, clear) < indexOf(page, fresh));
    } finally {
      // Runs even when the test fails, because bans persist on the server between runs.
      try (Peer alice = new Peer("alice", ALICE_TOKEN)) {   // the other tests let heidi talk
        alice.send("JOIN #alice");
        alice.send("PRIVMSG #alice :/unban heidi");
        alice.await("unban_success");
      }
    }
  }

  /** Joining a channel that hosts another loads the hosted one's stream info. */
  @Test
  public void hostingChannelLoadsItsTarget() throws Exception {
    start("carol");   // stubs/server/data.txt: carol hosts alice, who is live
    join("carol");
    // The expected text is the hosting string filled with the hosted stream's title.
    String hosting = activity.getString(R.string.hosting, "Any% attempts, chat decides the route");
    // getTimerText returns the view that shows the hosting text.
    assertTrue(waitFor(() -> hosting.equals(ChatFragment.getTimerText(chat).getText().toString())));
  }

  /** The chat service connecting while the current channel has a page that is not the last shows that page. */
  @Test
  public void serviceConnectShowsTheCurrentChannelsPage() throws Exception {
    start("alice", "bob");
    join("alice");
    join("bob");
    chat.setCurrentChannel("#alice");   // as the screen's first-channel argument sets it
    // Calling onServiceConnected again with the fragment's own service acts as a reconnect while
    // #alice, at page 0, is current and #bob, at page 1, is on screen.
    chat.onServiceConnected(null, chat.chatService);
    assertTrue(waitFor(() -> chat.viewPager.getCurrentItem() == 0));
  }

  /** With the Small chat limit, a channel off screen drops its oldest waiting lines, not its newest. */
  @Test
  public void waitingLinesKeepTheNewest() throws Exception {
    // The limit is stored as the preference's display string.
    settings().editor.putString(RuntimeEnvironment.getApplication().getString(R.string.key_chat_limit), "Small (100)").commit();
    try (Peer alice = new Peer("alice", ALICE_TOKEN)) {
      alice.send("JOIN #alice,#bob");
      assertNotNull(alice.await("366 alice #bob"));
      start("alice", "bob");
      ChannelPagerAdapter.ChannelPage shown = join("alice");
      ChannelPagerAdapter.ChannelPage bob = join("bob");
      assertNotNull(alice.await(" JOIN #bob"));
      // Page 0 is shown, so #bob is off screen while its 160 lines arrive.
      chat.viewPager.setCurrentItem(0);
      for (int i = 1; i <= 160; i++) alice.send("PRIVMSG #bob :line " + i);
      // A line in #alice after the 160 is the marker that they have all been sent, assuming they
      // arrive in order.
      alice.send("PRIVMSG #alice :all sent");
      assertNotNull(line(shown, "Alice: all sent"));
      chat.viewPager.setCurrentItem(1);
      assertNotNull(line(bob, "Alice: line 160"));
      assertNotNull(line(bob, "Alice: line 151"));
    }
  }

  /** A chat trimmed to a smaller chat limit keeps its newest lines. */
  @Test
  public void chatTrimmedToASmallerLimitKeepsTheNewestLines() throws Exception {
    settings().editor.putString(RuntimeEnvironment.getApplication().getString(R.string.key_chat_limit), "Medium (500)").commit();
    try (Peer alice = new Peer("alice", ALICE_TOKEN)) {
      alice.send("JOIN #alice");
      assertNotNull(alice.await("366"));
      start("alice");
      ChannelPagerAdapter.ChannelPage page = join("alice");
      assertNotNull(alice.await(" JOIN #alice"));
      // 150 lines fit under the Medium limit of 500, so all of them are kept until the limit is
      // lowered.
      for (int i = 1; i <= 150; i++) alice.send("PRIVMSG #alice :line " + i);
      assertNotNull(line(page, "Alice: line 150"));
      settings().editor.putString(RuntimeEnvironment.getApplication().getString(R.string.key_chat_limit), "Small (100)").commit();
      activity.applyChatLimit();   // as a change of the chat limit in the settings does
      assertTrue(waitFor(() -> page.adapter.messages.size() == 100));
      assertTrue(page.adapter.messages.get(99).toString().contains("line 150"));
    }
  }

  /** In a quiet room whose room-id has five digits, a ban shows as a ban, and a timeout notice at once. */
  @Test
  public void banAndTimeoutNoticesInAFiveDigitRoom() throws Exception {
    try (Peer ruud = new Peer("ruud", RUUD_TOKEN)) {
      ruud.send("JOIN #ruud");
      assertNotNull(ruud.await("366"));
      start("ruud");
      ChannelPagerAdapter.ChannelPage page = join("ruud");
      assertNotNull(ruud.await(" JOIN #ruud"));
      ruud.send("PRIVMSG #ruud :/ban heidi");
      assertNotNull(ruud.await("ban_success"));
      // The ban notice must show even in a room with no other traffic.
      assertNotNull(line(page, "heidi has been banned."));
      ruud.send("PRIVMSG #ruud :/timeout heidi 30");
      // The timeout notice must show without another line after it.
      assertNotNull(line(page, "heidi has been timed out for 30 seconds."));
    }
  }

  /** The player's reload reopens the current page on the main thread; on a pool thread, pager views threw. */
  @Test
  public void playerReloadWithNoChannelOpenDoesNotCrash() throws Exception {
    List<Throwable> crashes = new CopyOnWriteArrayList<>();
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));   // where a device ends the app
    try {
      // Started with no saved channels, so no page exists before the reload.
      start();
      // The pop-out button triggers the player's reload of the current page.
      chat.getView().findViewById(R.id.pop_out_video).performClick();
      // The reopen adds the (nameless) page it was asked for, or its thread dies.
      waitFor(() -> !crashes.isEmpty() || chat.pagerAdapter.getCount() > 0);
      // Any exception caught by the handler is printed as the failure message.
      assertTrue(String.valueOf(crashes), crashes.isEmpty());
    } finally {
      // Restores the previous handler so crashes in later tests aren't collected here.
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
  }
}
