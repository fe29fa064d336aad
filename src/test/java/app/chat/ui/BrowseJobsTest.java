/*
 * Robolectric tests that drive the main activity's browsing screens (find channels, search, games,
 * channel info, followers) through menu clicks and check the rows they render against the server's
 * fixture data. Each test first calls start, which replaces the AppSettings singleton, stores a
 * login and open channels, reports a Wi-Fi network and launches the activity. Network answers
 * arrive on OkHttp threads and are posted back, so every check polls with waitFor, which idles the
 * paused main looper in 20 ms steps between real sleeps. Which requests a step caused is read from
 * the server's log file by byte offset: logSize before the step, requestsSince after it. Two tests
 * swap an adapter's backing list by reflection to record any change made off the main thread.
 */
package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.chat.emoticon.AppSettings;
import app.net.api.HttpRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.telnovik.AppHost;
import org.telnovik.R;
import org.telnovik.view.activity.MainActivity;

/** Browse jobs from the main screen's menu against the stand-in server (stubs/start.sh must be running). */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

  /**
   * Resolved against the working directory; logSize treats a missing file as empty, but
   * requestsSince then fails with an UncheckedIOException.
   */
  private static final Path SERVER_LOG = Path.of("target/stubs/server.log");

  /**
   * Set only by start, so every helper that reads fragments or clicks menus needs start to have
   * run first.
   */
  private MainActivity activity;

  /** Stores a login as LoginFragment does (tokens from stubs/server/data.txt), then starts the app. */
  private void start(String login, String... openChannels) throws InterruptedException {
    AppSettings.instance = new AppSettings(RuntimeEnvironment.getApplication());   // a fresh singleton on this test's application
    // Both the opened set and the per-channel adds land on the instance just created, before the
    // activity exists; with no channels passed the varargs array is empty and both stay empty.
    AppSettings.getInstance(RuntimeEnvironment.getApplication()).setOpenedChannels(new java.util.HashSet<>(java.util.Arrays.asList(openChannels)));
    for (String channel : openChannels) AppSettings.getInstance(RuntimeEnvironment.getApplication()).addTwitchChannel(channel);
    // A null login stores no token or user name, so the app starts logged out and the wait for
    // follows at the end is skipped.
    if (login != null) {
      AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
      // The token is built from the login, so each fixture user gets its own token.
      settings.setToken(login + "token000000000000000000000");
      settings.setUserName(login);
    }
    // A device on Wi-Fi names its network type (Robolectric's default network has no type name).
    ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Arguments in order: detailed state, network type, subtype 0, available, connected state.
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    // Sets the framework's private field by name; the call fails if that field is absent.
    ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
    shadowOf(connectivity).setActiveNetworkInfo(wifi);
    // Started last so the settings and network set above are already in place when the activity
    // comes up.
    activity = AppHost.start().get();
    // Waits on the static follows list being non-empty, so a login that follows nothing would time
    // out here.
    if (login != null) waitFor("the user's follows", () -> !MainActivity.followedChannels.isEmpty());
  }

  /**
   * One 20 ms idle is enough for posted fragment work, not for network answers; callers wait for
   * those separately.
   */
  private void menu(int id) {
    shadowOf(activity).clickMenuItem(id);
    idle();
  }

  private static void idle() {
    // Advances the paused looper's clock by 20 ms and runs every task due by then, including
    // callbacks OkHttp threads posted.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
  }

  /** Idles the main looper until the condition holds (OkHttp answers on its own threads). */
  private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    waitFor(what, condition, () -> "");
  }

  /**
   * Idles before each check so posted callbacks run first; a condition already true still costs
   * one idle. Real time is polled every 50 ms up to 20 s, and the timeout message appends seen's
   * text, so a caller can show what was on screen.
   */
  private static void waitFor(String what, BooleanSupplier condition, java.util.function.Supplier<String> seen) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 20000;
    while (true) {
      idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what + " " + seen.get());
      Thread.sleep(50);
    }
  }

  /**
   * Returns the first attached fragment of the type, or null when none is shown; the null check
   * after the live link relies on that.
   */
  @SuppressWarnings("unchecked")
  private <T extends Fragment> T shown(Class<T> type) {
    for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
      if (type.isInstance(f)) return (T) f;
    }
    return null;
  }

  /** The texts of the given view in each row the list shows. */
  private static List<String> rows(RecyclerView list, int textId) {
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView t = list.getChildAt(i).findViewById(textId);
      texts.add(t.getText().toString());
    }
    return texts;
  }

  /**
   * Keeps the text before the first newline of each entry, each followed by a comma:
   * ["Alice\nSpeedruns", "Bob"] gives "Alice,Bob,", and an empty list gives "".
   */
  private static String firstLines(List<String> texts) {
    StringBuilder b = new StringBuilder();
    for (String t : texts) b.append(t.split("\n")[0]).append(',');
    return b.toString();
  }

  /**
   * Takes the step, then waits for the page request it leads to and for that page's answer: an
   * empty page, which redraws the whole list. A user waits for it; an answer still on its way
   * would show its list over the next query's.
   */
  private static void lastPageShown(String request, RecyclerView.Adapter<?> list, Runnable step) throws Exception {
    // A one-element array so the anonymous observer can bump a count the method declared.
    int[] redraws = {0};
    // Counts only onChanged, the whole-list redraw; range notifications leave the count alone. The
    // observer stays registered after the method returns, and each call adds another.
    list.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
      @Override
      public void onChanged() {
        redraws[0]++;
      }
    });
    // Taken before the step so only requests logged after it can match.
    long before = logSize();
    step.run();
    // Snapshot after the step, so a redraw the step itself triggers synchronously does not count;
    // only a later one, from the answer, satisfies the wait.
    int afterStep = redraws[0];
    waitFor(request, () -> requestsSince(before).contains(request) && redraws[0] > afterStep);
  }

  private static long logSize() throws IOException {
    return Files.exists(SERVER_LOG) ? Files.size(SERVER_LOG) : 0;
  }

  /** The requests the server logged since the given size of its log. */
  private static String requestsSince(long size) {
    try {
      byte[] all = Files.readAllBytes(SERVER_LOG);
      // The size is a byte offset into the log; only bytes appended since it are decoded.
      return new String(all, (int) size, all.length - (int) size, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }

  /** Puts in the adapter a list that notes each change made to it off the main thread. */
  private static List<String> changesOffMain(Object adapter, String list) {
    // Copy-on-write so the note can be added safely from whichever thread touches the list.
    List<String> offMain = new java.util.concurrent.CopyOnWriteArrayList<>();
    // Replaces the named field with an ArrayList subclass seeded with its current items, so
    // nothing shown is lost; only the two addAll forms and sort are watched, not add, remove or
    // clear.
    ReflectionHelpers.setField(adapter, list, new ArrayList<Object>((Collection<?>) ReflectionHelpers.getField(adapter, list)) {
      private void note() {
        // A thread with no looper has null here, which also differs from the main looper and is
        // recorded by name.
        if (Looper.myLooper() != Looper.getMainLooper()) offMain.add(Thread.currentThread().getName());
      }
      @Override public boolean addAll(Collection<?> c) { note(); return super.addAll(c); }
      @Override public boolean addAll(int i, Collection<?> c) { note(); return super.addAll(i, c); }
      @Override public void sort(Comparator<? super Object> c) { note(); super.sort(c); }
    });
    return offMain;
  }

  @Test
  public void findChannelsListsTopAndFollowedStreamsPagesOnScrollAndOpensAChat() throws Exception {
    start("heidi");
    // Clicks without idling, then runs the pending transaction at once so the fragment is attached
    // before shown looks for it.
    shadowOf(activity).clickMenuItem(R.id.menu_find_channels);
    activity.getSupportFragmentManager().executePendingTransactions();
    FindChannelsFragment find = shown(FindChannelsFragment.class);
    find.refreshAll();   // a pull to refresh while the lists load
    // The first wait ensures neither the initial load nor the refresh is still running before rows
    // are read.
    waitFor("the loads", () -> HttpRequests.httpClient.dispatcher().runningCallsCount() == 0 && find.followedAdapter.getItemCount() > 0);
    idle();
    waitFor("top streams", () -> find.channelsAdapter.getItemCount() == 5 && find.channelsRecycler.getChildCount() > 0);
    // Only the leading rows are checked, because how many fit on screen depends on layout.
    assertTrue(firstLines(rows(find.channelsRecycler, R.id.stream_title)).startsWith("Alice,Erin,Bob,"));
    // heidi follows alice, bob and frank (live, by viewers) and carol (offline, after them)
    waitFor("followed streams", () -> find.followedAdapter.getItemCount() == 4 && find.followedRecycler.getChildCount() == 4);
    assertEquals("Alice,Bob,Frank,Carol,", firstLines(rows(find.followedRecycler, R.id.stream_title)));

    // Log size taken before scrolling so only the page request the scroll causes matches.
    long before = logSize();
    // Scrolls far past the laid-out rows so the list reaches its end and asks for the next page,
    // at offset 30 after a first page of 30.
    find.channelsRecycler.scrollBy(0, 5000);
    waitFor("the next page", () -> requestsSince(before).contains("/kraken/streams?offset=30&limit=30"));
    List<String> end = rows(find.channelsRecycler, R.id.stream_title);
    // Each row's title text holds the channel name, a newline, then the stream title.
    assertTrue(end.get(end.size() - 1).startsWith("Frank\nArcade high scores"));

    // The channel name is the first line of the first row's title.
    String tapped = rows(find.channelsRecycler, R.id.stream_title).get(0).split("\n")[0];
    find.channelsRecycler.getChildAt(0).performClick();
    idle();
    // An empty back stack means the find screen was popped, leaving the chat, which must also have
    // a channel set.
    waitFor("a chat", () -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0
        && shown(ChatFragment.class).getCurrentChannel() != null);
    // The chat channel is "#" plus the lowercased display name, for example "Alice" gives
    // "#alice".
    assertEquals("#" + tapped.toLowerCase(), shown(ChatFragment.class).getCurrentChannel().getChannel());
  }

  @Test
  public void searchFindsChannelsLiveStreamsAndGamesPagedAndRefusesAnEmptyQuery() throws Exception {
    start(null);
    menu(R.id.menu_search);
    SearchFragment search = shown(SearchFragment.class);
    View screen = search.getView();
    SearchView box = screen.findViewById(R.id.search_view);

    // Submitting an empty query must start no load: the loading panel stays gone and nothing is
    // listed.
    box.setQuery("", true);
    idle();
    assertEquals(View.GONE, screen.findViewById(R.id.loading_panel).getVisibility());
    assertEquals(0, search.channelAdapter.getItemCount());

    // a query submitted while the one before it loads lists its own results alone
    box.setQuery("a", true);
    lastPageShown("/kraken/search/channels?query=e&offset=25&limit=25", search.channelAdapter, () -> box.setQuery("e", true));
    // After the second query's last page, waits until no call runs, so a late answer to the first
    // query would already be on screen before the count is checked.
    waitFor("both answers", () -> HttpRequests.httpClient.dispatcher().runningCallsCount() == 0);
    idle();
    assertEquals(5, search.channelAdapter.getItemCount());

    // channels: logins or names with an "a", 25 a page; the next page is asked for as the list
    // shows its end
    lastPageShown("/kraken/search/channels?query=a&offset=25&limit=25", search.channelAdapter, () -> box.setQuery("a", true));
    waitFor("channels", () -> search.channelAdapter.getItemCount() == 5 && search.channelsRecycler.getChildCount() > 0);
    assertTrue(firstLines(rows(search.channelsRecycler, R.id.stream_title)).startsWith("Alice,Carol,Dave,"));
    // a new query pages from its own start
    lastPageShown("/kraken/search/channels?query=e&offset=25&limit=25", search.channelAdapter, () -> box.setQuery("e", true));
    waitFor("channels with an e", () -> search.channelAdapter.getItemCount() == 5 && search.channelsRecycler.getChildCount() > 0);
    assertTrue(firstLines(rows(search.channelsRecycler, R.id.stream_title)).startsWith("Alice,Dave,Erin,"));

    ((CheckBox) screen.findViewById(R.id.live)).setChecked(true);
    lastPageShown("/kraken/search/streams?query=chatting&offset=25&limit=25", search.streamAdapter, () -> box.setQuery("chatting", true));
    waitFor("live streams", () -> search.streamAdapter.getItemCount() == 2 && search.streamsRecycler.getChildCount() == 2);
    assertEquals(View.GONE, search.channelsRecycler.getVisibility());
    assertEquals("Erin,Grace,", firstLines(rows(search.streamsRecycler, R.id.stream_title)));

    ((CheckBox) screen.findViewById(R.id.games)).setChecked(true);
    // With games checked as well, the games list is shown and filled from a games search for the
    // query.
    box.setQuery("a", true);
    waitFor("games", () -> search.gameAdapter.getItemCount() == 3 && search.gamesRecycler.getChildCount() == 3);
    assertEquals(View.VISIBLE, search.gamesRecycler.getVisibility());
    assertEquals("Art,Just Chatting,Retro Arcade,", firstLines(rows(search.gamesRecycler, R.id.game_title)));
  }

  @Test
  public void gamesListsTheTopGamesThenTheLiveStreamsOfTheChosenGame() throws Exception {
    start(null);
    menu(R.id.menu_find_channels);
    FindChannelsFragment find = shown(FindChannelsFragment.class);
    // More than one laid-out row is needed because the first two rows are read next.
    waitFor("top games", () -> find.gamesAdapter.getItemCount() == 5 && find.gamesRecycler.getChildCount() > 1);
    List<String> games = rows(find.gamesRecycler, R.id.game_title);
    assertEquals("Runner Quest", games.get(0));
    assertEquals("Just Chatting", games.get(1));
    find.gamesAdapter.notifyDataSetChanged();
    find.gamesRecycler.getChildAt(0).performClick();   // a tap before the list is laid out again opens nothing
    idle();

    // The second row is the game whose streams the next screen lists.
    find.gamesRecycler.getChildAt(1).performClick();
    idle();
    GamesFragment streams = shown(GamesFragment.class);
    waitFor("the game's streams", () -> streams.adapter.getItemCount() == 2 && streams.recyclerView.getChildCount() == 2);
    assertEquals("Erin,Grace,", firstLines(rows(streams.recyclerView, R.id.stream_title)));
    // The info line of each stream row ends with its game's name.
    assertTrue(rows(streams.recyclerView, R.id.stream_info).get(0).endsWith("Just Chatting"));
  }

  @Test
  public void channelInfoShowsProfileChattersVideosAndClipsPagedAndItsLiveLinkOpensTheStream() throws Exception {
    // The default zone is saved so the finally block can restore it for other tests.
    java.util.TimeZone zone = java.util.TimeZone.getDefault();
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Pacific/Kiritimati"));   // UTC+14: a video made 10:00 UTC is made the next day here
    try {
    start("heidi", "#alice");
    ChatFragment chat = shown(ChatFragment.class);
    // Waits on the channel's hidden flag as well as the channel being set.
    waitFor("alice's chat, live", () -> chat.getCurrentChannel() != null && chat.getCurrentChannel().hidden);
    // Taken before opening the screen, because opening it already loads the video pages.
    long before = logSize();
    menu(R.id.menu_channel_info);
    View screen = shown(ChannelInfoFragment.class).getView();

    RecyclerView panels = screen.findViewById(R.id.list_view);
    // Two laid-out rows, one per profile panel.
    waitFor("panels", () -> panels.getChildCount() == 2);
    assertEquals("About,Schedule,", firstLines(rows(panels, R.id.title)));
    panels.getAdapter().notifyDataSetChanged();
    panels.getChildAt(0).performClick();   // a tap before the list is laid out again opens nothing
    TextView followers = screen.findViewById(R.id.total_number_of_followers);
    // The follower count is polled as text, so it only passes once the answer is bound to the
    // view.
    waitFor("the follower count", () -> "6".equals(followers.getText().toString()));
    ListView chatters = screen.findViewById(R.id.user_list);
    waitFor("chatters", () -> chatters.getAdapter() != null && chatters.getAdapter().getCount() > 0);
    StringBuilder groups = new StringBuilder();
    // Each adapter item's string form is joined with commas; empty roles show as their "No ..."
    // placeholder.
    for (int i = 0; i < chatters.getAdapter().getCount(); i++) groups.append(chatters.getAdapter().getItem(i)).append(',');
    // grouped by role; heidi's own chat connection is the only one in the room
    assertTrue(groups.toString(), groups.toString().startsWith("Broadcaster,No broadcaster,Moderators,No moderators,Staff,No staff,Admins,No admins,"));
    assertTrue(groups.toString(), groups.toString().contains(",Viewers,"));

    // The screen loads the video pages as it opens; the user taps the link once it has loaded.
    waitFor("the screen's requests", () -> HttpRequests.httpClient.dispatcher().runningCallsCount() == 0
        && HttpRequests.httpClient.dispatcher().queuedCallsCount() == 0);
    screen.findViewById(R.id.videos_link_t).performClick();
    idle();
    RecyclerView past = screen.findViewById(R.id.past_broadcasts_recyclerview);
    RecyclerView highlights = screen.findViewById(R.id.highlights_recyclerview);
    RecyclerView clips = screen.findViewById(R.id.clips_recyclerview);
    // On timeout the message gives the three laid-out row counts.
    waitFor("videos and clips", () -> past.getChildCount() == 3 && highlights.getChildCount() == 2 && clips.getChildCount() == 3,
        () -> past.getChildCount() + " past, " + highlights.getChildCount() + " highlights, " + clips.getChildCount() + " clips");
    assertEquals("Yesterday's runs,Route practice,Marathon day,", firstLines(rows(past, R.id.title)));
    assertEquals("World record run,Best fails,", firstLines(rows(highlights, R.id.title)));
    assertEquals("What a jump,Chat picked the wrong route,Skip found,", firstLines(rows(clips, R.id.title)));
    // Dates are formatted in the default zone set at the top, so a video's day depends on that
    // offset.
    assertEquals("Jan 3, 2026,Jan 3, 2026,Jan 3, 2026,", firstLines(rows(past, R.id.date)));
    assertEquals("Jan 4, 2026,Jan 4, 2026,Jan 4, 2026,", firstLines(rows(clips, R.id.date)));
    // A past-broadcasts request at offset 10 shows the first page of 10 was taken and the next one
    // asked for.
    waitFor("the next page of past broadcasts", () -> requestsSince(before).contains("/kraken/channels/1001/videos?broadcast_type=archive&offset=10"));
    idle();
    assertEquals(3, clips.getAdapter().getItemCount());   // the last page of clips came with the first

    screen.findViewById(R.id.live_link).performClick();
    idle();
    // Waits until the chat's player has a media item whose URI path is the channel's HLS playlist.
    waitFor("alice's stream", () -> ChatFragment.getPlayer(chat) != null && ChatFragment.getPlayer(chat).getCurrentMediaItem() != null
        && ChatFragment.getPlayer(chat).getCurrentMediaItem().playbackProperties.uri.getPath().equals("/api/channel/hls/alice.m3u8"));
    // Opening the stream also closes the channel info screen.
    assertEquals(null, shown(ChannelInfoFragment.class));
    } finally {
      java.util.TimeZone.setDefault(zone);
    }
  }

  @Test
  public void followersListsWhoFollowsTheLoggedInChannel() throws Exception {
    // The test user here is the channel whose followers are listed.
    start("alice");
    long before = logSize();
    // Same click-then-execute pattern as the find channels test, so the adapter can be wrapped
    // before any answer arrives.
    shadowOf(activity).clickMenuItem(R.id.menu_followers);
    activity.getSupportFragmentManager().executePendingTransactions();
    FollowersFragment followers = shown(FollowersFragment.class);
    // Wrapped before the refresh, so both loads' additions are watched.
    List<String> offMain = changesOffMain(followers.adapter, "follows");
    // the user pulls to refresh while the list is still loading
    ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(followers.swipeRefresh, "mListener")).onRefresh();
    // Splitting with limit -1 keeps trailing parts, so n matches give n+1 pieces: two follows
    // requests split into 3 pieces, giving 2.
    waitFor("both loads answered", () -> requestsSince(before).split("/kraken/channels/1001/follows", -1).length - 1 == 2
        && HttpRequests.httpClient.dispatcher().runningCallsCount() == 0);
    waitFor("followers", () -> followers.adapter.getItemCount() == 6 && followers.recyclerView.getChildCount() > 0);
    idle();
    assertEquals(6, followers.adapter.getItemCount());
    // Every addAll or sort on the list ran on the main thread.
    assertEquals(Collections.emptyList(), offMain);
    assertTrue(firstLines(rows(followers.recyclerView, R.id.stream_title)).contains("bob,carol,"));
    assertEquals(View.GONE, followers.loadingPanel.getVisibility());
    // all six fit the first page of 100, so each load asks for no other page
    assertEquals(2, requestsSince(before).split("/kraken/channels/1001/follows", -1).length - 1);
  }

  /** The row of the list whose title starts with the name. */
  private static View row(RecyclerView list, String name) {
    for (int i = 0; i < list.getChildCount(); i++) {
      if (((TextView) list.getChildAt(i).findViewById(R.id.stream_title)).getText().toString().startsWith(name)) return list.getChildAt(i);
    }
    return null;
  }

  @Test
  public void followFromTheStreamListAndUnfollowFromChannelInfoShowInTheFollowedList() throws Exception {
    start("heidi");
    menu(R.id.menu_find_channels);
    FindChannelsFragment find = shown(FindChannelsFragment.class);
    waitFor("streams", () -> row(find.channelsRecycler, "Grace") != null && find.followedAdapter.getItemCount() == 4);
    row(find.channelsRecycler, "Grace").findViewById(R.id.follow_icon).performClick();
    // String.valueOf turns a missing toast's null into "null", so polling before any toast cannot
    // throw.
    waitFor("the follow", () -> "Following".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    // Wrapped after the follow so only the refresh's changes are recorded.
    List<String> offMain = changesOffMain(find.followedAdapter, "streams");
    find.refreshAll();   // pull to refresh
    waitFor("grace among the followed", () -> find.followedAdapter.getItemCount() == 5 && find.followedRecycler.getChildCount() > 3);
    assertEquals(Collections.emptyList(), offMain);
    // The new follow sits among the live channels, ahead of the offline one at the end.
    assertTrue(firstLines(rows(find.followedRecycler, R.id.stream_title)).startsWith("Alice,Bob,Grace,Frank,"));

    // Tapping a stream row opens that channel's chat.
    row(find.channelsRecycler, "Grace").performClick();
    ChatFragment chat = shown(ChatFragment.class);
    waitFor("grace's chat", () -> chat.getCurrentChannel() != null && "#grace".equals(chat.getCurrentChannel().getChannel()));
    menu(R.id.menu_channel_info);
    TextView follow = shown(ChannelInfoFragment.class).getView().findViewById(R.id.follow_unfollow);
    waitFor("the follow state", () -> follow.getVisibility() == View.VISIBLE);
    assertEquals("Unfollow", follow.getText().toString());
    // The first tap only asks for confirmation with a toast; the second one unfollows.
    follow.performClick();
    assertEquals("Tap again to unfollow", ShadowToast.getTextOfLatestToast());
    follow.performClick();
    waitFor("the unfollow", () -> "Follow".equals(follow.getText().toString()));
    // Dismissed so the find channels screen opened next is a new fragment that loads the follows
    // again.
    shown(ChannelInfoFragment.class).dismiss();

    menu(R.id.menu_find_channels);
    FindChannelsFragment again = shown(FindChannelsFragment.class);
    waitFor("the followed list", () -> again.followedAdapter.getItemCount() == 4 && again.followedRecycler.getChildCount() == 4);
    assertEquals("Alice,Bob,Frank,Carol,", firstLines(rows(again.followedRecycler, R.id.stream_title)));

    // a channel followed before this session: its heart in the followed list unfollows it
    row(again.followedRecycler, "Alice").findViewById(R.id.follow_icon).performClick();
    waitFor("the unfollow", () -> "Unfollowed".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    // The followed list drops the row only after this refresh.
    again.refreshAll();
    waitFor("alice gone from the followed", () -> again.followedAdapter.getItemCount() == 3 && again.followedRecycler.getChildCount() == 3);
    assertEquals("Bob,Frank,Carol,", firstLines(rows(again.followedRecycler, R.id.stream_title)));
    waitFor("top streams", () -> row(again.channelsRecycler, "Alice") != null);
    row(again.channelsRecycler, "Alice").findViewById(R.id.follow_icon).performClick();   // and back
    waitFor("the follow", () -> "Following".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
  }

  @Test
  public void anUnfollowInChannelInfoLeavesTheHeartReadyToFollowAgain() throws Exception {
    start("heidi", "#alice");
    ChatFragment chat = shown(ChatFragment.class);
    waitFor("alice's chat", () -> chat.getCurrentChannel() != null && "#alice".equals(chat.getCurrentChannel().getChannel()));
    menu(R.id.menu_channel_info);
    TextView follow = shown(ChannelInfoFragment.class).getView().findViewById(R.id.follow_unfollow);
    waitFor("the follow state", () -> follow.getVisibility() == View.VISIBLE);
    // Two taps: confirm, then unfollow, leaving the channel unfollowed on the server.
    follow.performClick();
    follow.performClick();
    waitFor("the unfollow", () -> "Follow".equals(follow.getText().toString()));
    shown(ChannelInfoFragment.class).dismiss();
    menu(R.id.menu_find_channels);
    FindChannelsFragment find = shown(FindChannelsFragment.class);
    waitFor("alice's row", () -> row(find.channelsRecycler, "Alice") != null);
    row(find.channelsRecycler, "Alice").findViewById(R.id.follow_icon).performClick();
    // The heart in the top streams must now follow, not unfollow, the same channel.
    waitFor("the follow", () -> "Following".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
  }

  @Test
  public void aHeartTapFollowedAtOnceByAPullToRefreshFollowsTheTappedChannel() throws Exception {
    start("heidi");
    menu(R.id.menu_find_channels);
    FindChannelsFragment find = shown(FindChannelsFragment.class);
    waitFor("erin's row", () -> row(find.channelsRecycler, "Erin") != null);
    // Taken before the tap so the follow request it sends can be found in the log.
    long before = logSize();
    row(find.channelsRecycler, "Erin").findViewById(R.id.follow_icon).performClick();
    // Refreshes right after the tap, without idling, so the refresh races the follow request.
    find.refreshAll();   // pull to refresh
    waitFor("the follow", () -> "Following".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    // The server logs each request as method, host and path, then its status; this waits for the
    // follow to have been answered 200.
    waitFor("erin followed", () -> requestsSince(before).contains("PUT api.twitch.tv/kraken/users/1008/follows/channels/1005 -> 200"));
    // The refresh may rebuild the rows, so the row is looked up again rather than reused.
    waitFor("erin's row again", () -> row(find.channelsRecycler, "Erin") != null);
    row(find.channelsRecycler, "Erin").findViewById(R.id.follow_icon).performClick();   // and back
    waitFor("the unfollow", () -> "Unfollowed".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
  }
}
