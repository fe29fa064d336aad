/*
 * Robolectric tests that run the real MainActivity against a chat server reached over the network.
 * Each test starts with saved settings for a logged-in user with only #alice opened, waits for the
 * join line on page 0, then adds other chatters over raw TLS IRC sockets. It checks what the emote
 * picker, autocomplete, highlights, notifications, mentions list, chatter list and message options
 * show. The shared waitFor alternates draining the main looper with 50 ms sleeps, because server
 * lines arrive asynchronously and only reach the views once posted main-thread work runs. Sockets
 * opened by other are kept in others and closed after each test, together with the app's chat
 * thread.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.telnovik.AppHost;
import org.telnovik.R;
import org.telnovik.view.activity.MainActivity;

import app.chat.emoticon.AppSettings;
import app.chat.emoticon.AuthData;
import app.chat.emoticon.ChatBuffer;
import app.chat.ui.ChatFragment;
import app.chat.ui.NotificationsFragment;

/** Chat screen features, against the stub server's IRC and API. */
@RunWith(RobolectricTestRunner.class)
public class ChatFeaturesTest {

  /**
   * Filled by other(); closeConnections closes every socket so no extra IRC session lingers into
   * the next test.
   */
  private final List<Socket> others = new ArrayList<>();
  private ActivityController<MainActivity> controller;

  @Before
  public void loggedInWithAliceOpen() {
    // Settings and mentions are static: each test starts from this test's application.
    AppSettings.instance = new AppSettings(RuntimeEnvironment.getApplication());
    // mentions is static on MainActivity, so without clearing it the mentions screen would still
    // list earlier tests' rows and the row count checked later would be off.
    MainActivity.mentions.clear();
    AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
    settings.setUserName("heidi");
    settings.setToken("heiditoken000000000000000000000");
    // Only #alice is opened, so page 0 of the pager is always its page; line() and openOptions
    // rely on that.
    settings.setOpenedChannels(new HashSet<>(Arrays.asList("#alice")));
  }

  @After
  public void closeConnections() throws Exception {
    for (Socket s : others) s.close();
    // Both null checks are needed because a test can fail before start() has created the service
    // or its connection.
    if (AppHost.ircService != null && AppHost.ircService.getConnection() != null) {
      AppHost.ircService.getConnection().stopChatThread();
    }
  }

  // ---- helpers ----

  static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    // 20 s deadline; each pass idles the main looper before testing, so UI work posted by network
    // threads has run when the condition is read.
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper();
      if (condition.getAsBoolean()) return;
      Thread.sleep(50);
    }
    // Unlike ChatJobsTest.waitFor, this fails the test on timeout instead of returning false.
    fail("timed out waiting for " + what);
  }

  /** Starts the app and waits until the chat screen shows it joined #alice. */
  private MainActivity start() throws InterruptedException {
    controller = AppHost.start();
    MainActivity activity = controller.get();
    // The connected line on page 0 marks the join, and it also guarantees that the pager and its
    // first page exist for the helpers used afterwards.
    waitFor("joined #alice", () -> line(activity, "Connected to Alice") != null);
    return activity;
  }

  /** Another user in the channel, over a raw TLS IRC connection; returns its writer. */
  private Writer other(String nick, String token, String channel) throws Exception {
    // TLS on port 443 through the JVM's default SSL socket factory.
    Socket socket = SSLSocketFactory.getDefault().createSocket("irc.chat.twitch.tv", 443);
    others.add(socket);
    Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    // One write sends the login, the capability request and the join; each command ends with CRLF,
    // as IRC framing requires.
    out.write("PASS oauth:" + token + "\r\nNICK " + nick + "\r\nCAP REQ :twitch.tv/tags twitch.tv/commands\r\nJOIN " + channel + "\r\n");
    out.flush();
    // the server has joined it once it ends the names list
    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    // Discards replies until numeric 366, the end of the NAMES list, so anything said after this
    // returns goes to a channel already joined. A closed stream (null) also ends the loop. This
    // reader is not kept, so later lines from the server go unread.
    for (String l = in.readLine(); l != null && !l.contains(" 366 "); l = in.readLine()) { }
    return out;
  }

  /** An access token for a user, from the OAuth stand-in: the authorize redirect's code, then the token exchange. */
  static String tokenOf(String login) throws Exception {
    // Redirects are not followed, so the authorize response's Location header, which carries the
    // code, can be read directly.
    okhttp3.OkHttpClient http = new okhttp3.OkHttpClient.Builder().followRedirects(false).build();
    String location;
    try (okhttp3.Response r = http.newCall(new okhttp3.Request.Builder()
        .url("https://id.twitch.tv/oauth2/authorize?login=" + login + "&redirect_uri=http://localhost").build()).execute()) {
      location = r.header("Location");
    }
    String code = location.replaceAll(".*[?&]code=([^&]*).*", "$1");
    try (okhttp3.Response r = http.newCall(new okhttp3.Request.Builder().url("https://id.twitch.tv/oauth2/token")
        .post(new okhttp3.FormBody.Builder().add("grant_type", "authorization_code").add("code", code).build()).build()).execute()) {
      // The token endpoint's JSON must contain access_token; getString throws otherwise, failing
      // the test.
      return new org.json.JSONObject(r.body().string()).getString("access_token");
    }
  }

  static void say(Writer out, String channel, String text) throws Exception {
    out.write("PRIVMSG " + channel + " :" + text + "\r\n");
    out.flush();
  }

  static ChatFragment chat(MainActivity activity) {
    return (ChatFragment) activity.getSupportFragmentManager().findFragmentByTag("chat");
  }

  /** The newest chat line of the first page whose text contains the given text, spans included. */
  static Spanned line(MainActivity activity, String text) {
    ChatFragment chat = chat(activity);
    // Returns null until the pager and its first page adapter exist, so waitFor can poll this from
    // the moment the activity starts.
    if (chat.pagerAdapter == null || chat.pagerAdapter.getPageAdapter(0) == null) return null;
    List<android.text.SpannableString> lines = chat.pagerAdapter.getPageAdapter(0).messages;
    // The scan holds the list's monitor and walks from the end, so it returns the newest line that
    // contains the text.
    synchronized (lines) {
      for (int i = lines.size() - 1; i >= 0; i--) {
        if (lines.get(i).toString().contains(text)) return lines.get(i);
      }
    }
    return null;
  }

  /** The channel's third-party emote sets and cheer actions have loaded. */
  static void waitForEmoteSets() throws InterruptedException {
    // Polls until mutedWordPattern contains catJAM and FeelsGoodMan, highlightWordPattern contains
    // CatBag and LilZ, and cheerPattern is set; the emote tests assert on exactly these codes, so
    // lines sent earlier could render without images.
    ChatBuffer buffer = AppHost.ircService.getChannel("#alice");
    waitFor("emote sets", () -> buffer.mutedWordPattern != null && buffer.mutedWordPattern.pattern().contains("catJAM")
        && buffer.mutedWordPattern.pattern().contains("FeelsGoodMan") && buffer.highlightWordPattern != null
        && buffer.highlightWordPattern.pattern().contains("CatBag") && buffer.highlightWordPattern.pattern().contains("LilZ")
        && buffer.cheerPattern != null);
  }

  /**
   * Index of the first item whose code equals the given one. AuthData items compare their code
   * field and any other item its String.valueOf; -1 means none, which the callers poll against.
   */
  static int position(android.widget.Adapter adapter, String code) {
    for (int i = 0; i < adapter.getCount(); i++) {
      Object item = adapter.getItem(i);
      if (code.equals(item instanceof AuthData ? ((AuthData) item).code : String.valueOf(item))) return i;
    }
    return -1;
  }

  static boolean imageOver(Spanned line, String word) {
    // Looks only at the first occurrence of the word, and counts a span only when it covers
    // exactly the word; a span that starts earlier or ends later does not match.
    int start = line.toString().indexOf(word);
    for (ImageSpan span : line.getSpans(start, start + word.length(), ImageSpan.class)) {
      if (line.getSpanStart(span) == start && line.getSpanEnd(span) == start + word.length()) return true;
    }
    return false;
  }

  static boolean highlighted(Spanned line) {
    // Any RelativeSizeSpan anywhere in the line counts as a highlight.
    return line.getSpans(0, line.length(), RelativeSizeSpan.class).length > 0;
  }

  // ---- emote picker, autocomplete, favourites ----

  @Test
  public void emotePickerAutocompleteAndFavourites() throws Exception {
    MainActivity activity = start();
    waitForEmoteSets();
    View root = chat(activity).getView();
    EditText input = root.findViewById(R.id.input);

    // the picker opens from the emote button; the BTTV tab lists the channel's and global emotes
    root.findViewById(R.id.emoticonsButton).performClick();
    // The line_horizontal divider turning visible shows that the picker panel opened.
    ShadowLooper.idleMainLooper();
    assertEquals(View.VISIBLE, root.findViewById(R.id.line_horizontal).getVisibility());
    root.findViewById(R.id.bttv_text_view).performClick();
    GridView bttv = root.findViewById(R.id.bttv_grid);
    assertEquals(View.VISIBLE, bttv.getVisibility());
    // The BTTV grid's adapter fills only after the emote list loads, so the position is polled
    // before the click.
    waitFor("BTTV emotes in the picker", () -> position(bttv.getAdapter(), "FeelsGoodMan") >= 0);
    int at = position(bttv.getAdapter(), "FeelsGoodMan");
    // Clicking the item must insert its code followed by one space, as the next assertion shows.
    bttv.performItemClick(null, at, at);
    assertEquals("FeelsGoodMan ", input.getText().toString());

    // a long press keeps it as a favourite, listed on the favourites tab
    bttv.getOnItemLongClickListener().onItemLongClick(bttv, null, at, at);
    root.findViewById(R.id.fav_text_view).performClick();
    GridView favourites = root.findViewById(R.id.fav_grid);
    assertEquals(View.VISIBLE, favourites.getVisibility());
    assertEquals(0, position(favourites.getAdapter(), "FeelsGoodMan"));

    // autocomplete offers emote codes and @names of the chatters
    input.setText("");
    // Typed with append after clearing, so the text change reaches the autocomplete; its adapter
    // exists only once filtering has run, hence the null check.
    input.append("Feels");
    // The casts assume the input view is a MultiAutoCompleteTextView.
    waitFor("emote suggestion", () -> ((MultiAutoCompleteTextView) input).getAdapter() != null
        && position(((MultiAutoCompleteTextView) input).getAdapter(), "FeelsGoodMan") >= 0);
    input.setText("");
    input.append("hi @hei");
    // @hei must complete to @heidi, the logged-in user's own name among the chatters.
    waitFor("name suggestion", () -> position(((MultiAutoCompleteTextView) input).getAdapter(), "@heidi") >= 0);

    // the favourite is still there when the screen is made again
    controller.recreate();
    // recreate destroys and rebuilds the activity, so the favourite checked below has to come back
    // from saved state rather than from the old views.
    ShadowLooper.idleMainLooper();
    View again = chat(controller.get()).getView();
    again.findViewById(R.id.emoticonsButton).performClick();
    again.findViewById(R.id.fav_text_view).performClick();
    assertEquals(0, position(((GridView) again.findViewById(R.id.fav_grid)).getAdapter(), "FeelsGoodMan"));
  }

  // ---- third-party emotes and cheers ----

  @Test
  public void thirdPartyEmotesAndCheersShowAsImages() throws Exception {
    MainActivity activity = start();
    waitForEmoteSets();
    Writer alice = other("alice", "alicetoken000000000000000000000", "#alice");
    // BTTV global and channel emotes, FFZ global set and the channel's room set, a cheer.
    say(alice, "#alice", "catJAM FeelsGoodMan CatBag LilZ Cheer100 nice");
    // The cheer's image is the readiness signal; once it is there, every emote in the same line is
    // asserted.
    waitFor("the line with its images", () -> {
      Spanned l = line(activity, "Cheer100 nice");
      return l != null && imageOver(l, "Cheer");
    });
    Spanned l = line(activity, "Cheer100 nice");
    for (String emote : new String[] {"catJAM", "FeelsGoodMan", "CatBag", "LilZ"}) {
      assertTrue(emote + " is an image", imageOver(l, emote));
    }
    // the cheer prefix is the tier's image and the amount stays as coloured text
    assertTrue(imageOver(l, "Cheer"));
    // Skips the five letters of Cheer, so the amount 100 starts here; those three characters must
    // carry exactly one colour span.
    int amount = l.toString().indexOf("Cheer100") + 5;
    assertEquals(1, l.getSpans(amount, amount + 3, android.text.style.ForegroundColorSpan.class).length);
  }

  // ---- mentions and keywords ----

  @Test
  public void mentionsAreHighlightedNotifiedAndListed() throws Exception {
    // The custom keyword is written before start, so the keyword rule is in place when the lines
    // arrive.
    AppSettings.getInstance(RuntimeEnvironment.getApplication()).editor
        .putString(RuntimeEnvironment.getApplication().getString(R.string.key_custom_keywords_values), "pasta").commit();
    MainActivity activity = start();
    Writer alice = other("alice", "alicetoken000000000000000000000", "#alice");
    say(alice, "#alice", "good morning heidi");
    say(alice, "#alice", "who wants pasta");
    say(alice, "#alice", "just a plain line");
    // Waits for the last of the three lines, assuming they arrive in the order they were sent on
    // the one socket.
    waitFor("three lines", () -> line(activity, "just a plain line") != null);
    // Both a mention of the user's name and a custom keyword highlight a line; an ordinary line
    // does not.
    assertTrue(highlighted(line(activity, "good morning heidi")));
    assertTrue(highlighted(line(activity, "who wants pasta")));
    assertFalse(highlighted(line(activity, "just a plain line")));

    // in the background a mention also posts a notification
    controller.pause().stop();
    // The activity was paused and stopped first, so this mention arrives while the app is in the
    // background.
    say(alice, "#alice", "heidi are you there");
    NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    // Matches on EXTRA_TEXT; String.valueOf turns a missing text into "null" instead of throwing
    // inside the stream.
    waitFor("a notification", () -> shadowOf(manager).getAllNotifications().stream().anyMatch(
        n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("heidi are you there")));

    // the mentions screen, from the menu, lists them newest first
    controller.start().resume();
    // After start and resume the menu item opens the mentions screen under the fragment tag
    // notifications.
    shadowOf(activity).clickMenuItem(R.id.menu_notifications);
    ShadowLooper.idleMainLooper();
    NotificationsFragment mentions = (NotificationsFragment) activity.getSupportFragmentManager().findFragmentByTag("notifications");
    RecyclerView list = mentions.recyclerView;
    assertEquals(View.GONE, mentions.emptyView.getVisibility());
    // Three rows, newest first: the background mention at 0, the keyword line at 1, the first
    // mention at 2; the plain line is not listed.
    assertEquals(3, list.getAdapter().getItemCount());
    assertTrue(row(list, 0).contains("heidi are you there"));
    assertTrue(row(list, 2).contains("good morning heidi"));
  }

  /** The text a list's row shows at a position, as the RecyclerView binds it. */
  @SuppressWarnings("unchecked")
  static String row(RecyclerView list, int position) {
    // Creates and binds a fresh holder instead of reading laid-out children, so rows that are off
    // screen can be read too.
    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
    RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
    adapter.bindViewHolder(holder, position);
    // Joins the texts of all TextViews in the row, in view-tree order, with newlines.
    return String.join("\n", texts(holder.itemView));
  }

  // ---- the chatter list ----

  @Test
  public void chatterListIsGroupedByRole() throws Exception {
    MainActivity activity = start();
    // other() blocks until each joined, so all four are in the channel before the chatter list is
    // opened.
    other("alice", "alicetoken000000000000000000000", "#alice");     // the broadcaster
    other("bob", tokenOf("bob"), "#alice");                           // a moderator of alice
    other("dave", tokenOf("dave"), "#alice");                         // staff
    other("grace", tokenOf("grace"), "#alice");                       // a VIP of alice

    shadowOf(activity).clickMenuItem(R.id.menu_channel_info);
    ShadowLooper.idleMainLooper();
    androidx.fragment.app.DialogFragment info = (androidx.fragment.app.DialogFragment)
        activity.getSupportFragmentManager().findFragmentByTag("channel_info");
    // The users link lives in the dialog's window; its root view is kept so the list shown after
    // the click can be found in the same tree.
    View root = info.getDialog().findViewById(R.id.users_link).getRootView();
    root.findViewById(R.id.users_link).performClick();
    android.widget.ListView users = root.findViewById(R.id.user_list);
    waitFor("the chatters", () -> users.getAdapter() != null && users.getAdapter().getCount() > 0);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < users.getAdapter().getCount(); i++) {
      // Takes each row's first text, trimmed, whether the row is a group header or a name.
      rows.add(texts(users.getAdapter().getView(i, null, users)).get(0).trim());
    }
    // Each role header is followed by its members or a placeholder row; grace is listed under
    // VIPs, and a row with blank text comes before the remaining viewer.
    assertEquals(Arrays.asList("Broadcaster", "alice", "Moderators", "bob", "Staff", "dave", "Admins", "No admins",
        "Global moderators", "No moderators", "Viewers", "VIPs", "grace", "", "heidi"), rows);
  }

  // ---- the message options panel ----

  @Test
  public void messageOptionsTurnOnAndOffAndKeepTheirOrder() throws Exception {
    MainActivity activity = start();
    Writer alice = other("alice", "alicetoken000000000000000000000", "#alice");
    say(alice, "#alice", "options please");
    waitFor("the line", () -> line(activity, "options please") != null);

    // a tap on the line opens its options: mentions, whisper and block for a viewer
    org.telnovik.view.custom.MessageOptionsView options = openOptions(activity, "options please");
    // Compared as sets because only membership is checked here; a viewer's line shows no moderator
    // options.
    assertEquals(new HashSet<>(Arrays.asList("Mention", "Whisper", "Block")), new HashSet<>(optionNames(options)));

    // hide/unhide shows the check boxes; whisper and mentions stay on, block goes
    clickText(options, activity.getString(R.string.hide_unhide));
    // After hide/unhide, a click on an option's text ticks or unticks its box.
    clickText(options, activity.getString(R.string.user_options_whisper));
    clickText(options, activity.getString(R.string.mentions));
    // block on and off again, mentions off and on again: each is saved once, as its box last shows
    for (int id : new int[] {R.string.block, R.string.mentions, R.string.block, R.string.mentions}) clickText(options, activity.getString(id));
    // At this point block has been toggled twice and ends unticked, while whisper and mentions
    // stay ticked; show leaves those two.
    clickText(options, activity.getString(R.string.show));
    assertEquals(Arrays.asList("Whisper", "Mention"), optionNames(options));

    // mentions moved to the top, as a drag of the list does; OK keeps the order
    options.optionList.getAdapter().moveItem(1, 0);
    ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
        .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    // moveItem(1, 0) moved Mention above Whisper, as a drag would, and the positive button saved
    // that order; reopening the options must show it.
    ShadowLooper.idleMainLooper();
    assertEquals(Arrays.asList("Mention", "Whisper"), optionNames(openOptions(activity, "options please")));
  }

  @Test
  public void dragScrollStoppedAndStartedAgainRunsOneLoop() {
    // A one-element array, so the anonymous listener can count the onPositionScroll calls.
    int[] steps = {0};
    app.ui.reorder.DragScroller scroller = new app.ui.reorder.DragScroller(RuntimeEnvironment.getApplication(), new app.ui.reorder.DragScroller.ScrollListener() {
      public void onPositionScroll(int dx, int dy) { steps[0]++; }
      public void onColumnScroll(int delta) { }
    });
    // Start, stop, then start again; the count of three after one SCROLL_DELAY_MS is what this
    // test requires of a single running loop, and a second live loop would raise it.
    scroller.scrollToward(app.ui.reorder.DragScroller.Direction.UP);
    scroller.stop();
    scroller.scrollToward(app.ui.reorder.DragScroller.Direction.UP);
    // Advances the main looper's clock by exactly one delay, running every callback due by then.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(app.ui.reorder.DragScroller.SCROLL_DELAY_MS));
    scroller.stop();
    assertEquals(3, steps[0]);
  }

  // ---- whispers out and in, moderator options ----

  @Test
  public void broadcasterGetsModeratorOptionsAndWhispersFromThem() throws Exception {
    // The user is switched to the channel's owner before start, so the app logs in with that token
    // and gets the broadcaster badge in her own channel.
    AppSettings.getInstance(RuntimeEnvironment.getApplication()).setUserName("alice");   // in her own channel
    AppSettings.getInstance(RuntimeEnvironment.getApplication()).setToken(ChatJobsTest.ALICE_TOKEN);
    MainActivity activity = start();
    // ChatJobsTest.Peer queues every line on its own thread, so this test can await the server's
    // replies, including the whisper at the end.
    try (ChatJobsTest.Peer heidi = new ChatJobsTest.Peer("heidi", ChatJobsTest.HEIDI_TOKEN)) {
      heidi.send("JOIN #alice");
      // 366 ends the NAMES reply, so the peer has joined before it speaks.
      assertNotNull(heidi.await("366"));
      heidi.send("PRIVMSG #alice :whisper me");
      waitFor("the line", () -> line(activity, "whisper me") != null);
      org.telnovik.view.custom.MessageOptionsView options = openOptions(activity, "whisper me");
      // USERSTATE's broadcaster badge makes her a moderator of the page: the moderator options show
      assertEquals(new HashSet<>(Arrays.asList("Mention", "Whisper", "Block", "Permit link", "Purge", "Timeout", "Ban", "Unban")),
          new HashSet<>(optionNames(options)));

      clickText(options, activity.getString(R.string.user_options_whisper));   // ticks it
      // the list scrolls the ticked row away and back: it shows ticked still
      RecyclerView list = options.optionList.recyclerView;
      // Scrolling 10000 px down and back up makes the list rebind its rows; afterwards each box
      // must be checked only if its text is the whisper option.
      list.scrollBy(0, 10000);
      ShadowLooper.idleMainLooper();
      list.scrollBy(0, -10000);
      ShadowLooper.idleMainLooper();
      // The assertion message is the box's own text, so a failure names the wrong row.
      for (View v : findAll(list, android.widget.CheckBox.class))
        assertEquals(((TextView) v).getText().toString(), ((TextView) v).getText().equals(activity.getString(R.string.user_options_whisper)), ((android.widget.CheckBox) v).isChecked());
      // then OK
      ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
          .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();
      EditText input = chat(activity).getView().findViewById(R.id.input);
      // OK with Whisper ticked fills the input with the whisper command and the name as displayed,
      // capitalised, followed by a space.
      assertEquals("/w Heidi ", input.getText().toString());
      input.append("psst");
      chat(activity).getView().findViewById(R.id.sendButton).performClick();
      // sent in the current channel, as "PRIVMSG #alice :/w Heidi psst"
      assertNotNull(heidi.await(":alice!alice@alice.tmi.twitch.tv WHISPER heidi :psst"));
    }
  }

  @Test
  public void whisperFromAnotherUserShows() throws Exception {
    MainActivity activity = start();
    // The sender joins its own channel; the whisper command said there is addressed to the app's
    // user.
    Writer bob = other("bob", tokenOf("bob"), "#bob");
    say(bob, "#bob", "/w heidi psst from bob");   // sent in a joined channel, as the app sends it
    // The expected text has two spaces after WHISPER, as the app lays out that line.
    waitFor("the whisper", () -> line(activity, "WHISPER  Bob: psst from bob") != null);
    Spanned whisper = line(activity, "WHISPER  Bob: psst from bob");   // the sender's colour on the name
    // The first colour span in the line must cover exactly the sender's name.
    android.text.style.ForegroundColorSpan colour = whisper.getSpans(0, whisper.length(), android.text.style.ForegroundColorSpan.class)[0];
    assertEquals("Bob", whisper.subSequence(whisper.getSpanStart(colour), whisper.getSpanEnd(colour)).toString());
  }

  static org.telnovik.view.custom.MessageOptionsView openOptions(MainActivity activity, String text) {
    // Page 0 is the only channel these tests open.
    RecyclerView page = chat(activity).pagerAdapter.getPage(0).recyclerView;
    TextView row = null;
    // The line is in the page's list; the next frames lay its row out.
    for (int frame = 0; frame < 50 && row == null; frame++) {
      shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
      for (View v : findAll(page, TextView.class)) {
        if (((TextView) v).getText().toString().contains(text)) row = (TextView) v;
      }
    }
    assertNotNull("a row shows " + text + " among " + texts(page), row);
    // An ACTION_UP at (1, 1) with down time 0 is dispatched as the tap that opens the options
    // dialog.
    row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    ShadowLooper.idleMainLooper();
    android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // Returns the first MessageOptionsView in the dialog's view tree.
    return (org.telnovik.view.custom.MessageOptionsView) findAll(dialog.getWindow().getDecorView(),
        org.telnovik.view.custom.MessageOptionsView.class).get(0);
  }

  /** The options the panel's list shows, in its order. */
  static List<String> optionNames(org.telnovik.view.custom.MessageOptionsView options) {
    RecyclerView list = options.optionList.recyclerView;
    List<String> names = new ArrayList<>();
    // Each name is the joined text of a freshly bound row, so rows off screen are included and the
    // list order is kept.
    for (int i = 0; i < list.getAdapter().getItemCount(); i++) names.add(row(list, i));
    return names;
  }

  static void clickText(View root, String text) {
    for (View v : findAll(root, TextView.class)) {
      // contentEquals compares with the CharSequence's characters, so span styling doesn't matter;
      // only the first matching view is clicked, then the looper is drained.
      if (text.contentEquals(((TextView) v).getText())) { v.performClick(); ShadowLooper.idleMainLooper(); return; }
    }
    // The failure lists every text under root to show what was there instead.
    fail("no view shows " + text + ": " + texts(root));
  }

  static List<View> findAll(View root, Class<?> type) {
    List<View> out = new ArrayList<>();
    // Depth first, with the parent before its children, so results come in view-tree order.
    if (type.isInstance(root)) out.add(root);
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
    }
    return out;
  }

  static List<String> texts(View root) {
    List<String> out = new ArrayList<>();
    // Same traversal as findAll, collecting the text of every TextView.
    if (root instanceof TextView) out.add(((TextView) root).getText().toString());
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
    }
    return out;
  }
}
