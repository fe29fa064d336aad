/*
 * Tests that call HttpRequests' methods directly and decode their answers with Gson, org.json or a
 * streaming JsonReader. Every call goes through call, which hands the method a ResponseCallback,
 * blocks on a latch until an OkHttp thread answers, and rethrows any IOException on the test
 * thread. Some tests chain calls: a follow is checked and then undone, a clip cursor from one page
 * is fed to the next, and a login code is traded for a token and then refused a second time. The
 * chatters test first joins a chat room over a TLS socket so the server has someone to list.
 */
package app.net.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telnovik.gson.ChannelVideos;
import org.telnovik.gson.Chatters;
import org.telnovik.gson.Follow;
import org.telnovik.gson.FollowedStreams;
import org.telnovik.gson.SearchPeople;
import org.telnovik.gson.SearchTopStreams;
import org.telnovik.gson.TopChannelsListing;
import org.telnovik.gson.TopClips;
import org.telnovik.gson.TopGamesListing;
import org.telnovik.gson.UserID;

/** The real request methods against the stand-in server (stubs/start.sh must be running). */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestsTest {

  /**
   * The same token serves every authenticated call here, so they all act as one user.
   */
  private static final String TOKEN = "heiditoken000000000000000000000"; // heidi (1008), stubs/server/data.txt

  private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
  private final Context context = RuntimeEnvironment.getApplication();

  /** What the callback got: the status and the body read on OkHttp's thread. */
  private static class Got {
    /**
     * Written on the OkHttp thread; the latch's countDown and await make these writes visible to
     * the test thread.
     */
    int code;
    String body;
  }

  private static Got call(Consumer<HttpRequests.ResponseCallback> request) throws Exception {
    final Got got = new Got();
    // One-element array so the anonymous callback can hand a failure back out.
    final IOException[] failed = new IOException[1];
    final CountDownLatch done = new CountDownLatch(1);
    request.accept(new HttpRequests.ResponseCallback() {
      @Override
      public void onResponse(Response response) {
        try {
          got.code = response.code();
          // Reads the whole body inside the callback, on OkHttp's thread, so it is available after
          // the callback returns.
          got.body = response.body().string();
        } catch (IOException e) {
          failed[0] = e;
        }
        done.countDown();
      }

      @Override
      public void onFailure(IOException e) {
        failed[0] = e;
        done.countDown();
      }
    });
    // A false await, meaning no callback within 20 s, fails the test here.
    assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
    // Rethrown so a transport or read failure fails the test with its own cause.
    if (failed[0] != null) throw failed[0];
    return got;
  }

  @Test
  public void usersByLoginGivesTheId() throws Exception {
    UserID users = gson.fromJson(call(c -> HttpRequests.getUsersByLogin("alice", c, context)).body, UserID.class);
    assertEquals("1001", users.users.get(0).id);
    assertEquals("Alice", users.users.get(0).displayName);
  }

  @Test
  public void topStreamsAndAStreamByIdLiveOrOffline() throws Exception {
    TopChannelsListing top = gson.fromJson(call(c -> HttpRequests.sendWithCountsAlt(0, 2, "en", c, context)).body, TopChannelsListing.class);
    assertEquals(2, top.streams.size());
    assertEquals("alice", top.streams.get(0).channel.name);
    assertEquals(5400L, (long) top.streams.get(0).viewers);
    JSONObject live = new JSONObject(call(c -> HttpRequests.requestStream("1001", c, context)).body);
    assertEquals("alice", live.getJSONObject("stream").getJSONObject("channel").getString("name"));
    // An offline stream comes back as JSON null, and org.json's getString turns that null into the
    // text "null".
    assertEquals("null", new JSONObject(call(c -> HttpRequests.requestStream("1003", c, context)).body).getString("stream"));
  }

  @Test
  public void channelVideosAndClipsPagedByCursor() throws Exception {
    ChannelVideos past = gson.fromJson(call(c -> HttpRequests.sendWithCounts("1001", 0, 10, c, context)).body, ChannelVideos.class);
    assertEquals(3L, (long) past.total);
    assertEquals("Yesterday's runs", past.videos.get(0).title);
    ChannelVideos highlights = gson.fromJson(call(c -> HttpRequests.sendWithCountsThird("1001", 0, 10, c, context)).body, ChannelVideos.class);
    assertEquals(2, highlights.videos.size());
    assertEquals("World record run", highlights.videos.get(0).title);

    // Two clips a page over three clips: the first page holds 2, and its cursor, passed on, gets
    // the last 1.
    TopClips first = gson.fromJson(call(c -> HttpRequests.sendConditionalName("", 2, "alice", c, context)).body, TopClips.class);
    assertEquals(2, first.clips.size());
    assertEquals("What a jump", first.clips.get(0).title);
    TopClips last = gson.fromJson(call(c -> HttpRequests.sendConditionalName(first.cursor, 2, "alice", c, context)).body, TopClips.class);
    assertEquals(1, last.clips.size());
    assertEquals("Skip found", last.clips.get(0).title);
    assertEquals("", last.cursor);
  }

  @Test
  public void followShowsInCheckAndListUntilUnfollowed() throws Exception {
    // A follow answers 200 and an unfollow 204; undoing the follow leaves the server as it was, so
    // the test can run again.
    assertEquals(200, call(c -> HttpRequests.sendTaggedConditional("1008", "1005", TOKEN, true, c, context)).code);
    // Checked in order: the follow check's body must lack "Not Found" while following and contain
    // it after the unfollow.
    assertFalse(call(c -> HttpRequests.sendFormattedTwo("1008", "1005", TOKEN, c, context)).body.contains("Not Found"));
    assertTrue(followed("1008").contains("erin"));

    assertEquals(204, call(c -> HttpRequests.sendTaggedConditional("1008", "1005", TOKEN, false, c, context)).code);
    assertTrue(call(c -> HttpRequests.sendFormattedTwo("1008", "1005", TOKEN, c, context)).body.contains("Not Found"));
    assertFalse(followed("1008").contains("erin"));
  }

  private List<String> followed(String userId) throws Exception {
    List<String> names = new ArrayList<>();
    // Lists the names of the channels the user follows.
    for (Follow f : gson.fromJson(call(c -> HttpRequests.getUserFollows(userId, 100, 0, c, context)).body, FollowedStreams.class).follows)
      names.add(f.channel.name);
    return names;
  }

  @Test
  public void searchFiltersChannelsAndStreamsByQuery() throws Exception {
    // The query "ALI" still matches the lowercase login, so the search ignores case.
    SearchPeople people = gson.fromJson(call(c -> HttpRequests.sendWithIds(0, 25, "ALI", c, context)).body, SearchPeople.class);
    assertEquals(1, people.total);
    assertEquals("alice", people.channels.get(0).name);
    SearchTopStreams streams = gson.fromJson(call(c -> HttpRequests.sendWithIdsAndName(0, 25, "", "pasta", c, context)).body, SearchTopStreams.class);
    assertEquals(1, streams.total);
    assertEquals("grace", streams.streams.get(0).channel.name);
  }

  @Test
  public void topGamesByViewers() throws Exception {
    TopGamesListing games = gson.fromJson(call(c -> HttpRequests.sendCounts(2, 0, c, context)).body, TopGamesListing.class);
    assertEquals(2, games.top.size());
    assertEquals("Runner Quest", games.top.get(0).game.name);
    assertEquals("Just Chatting", games.top.get(1).game.name);
  }

  @Test
  public void chattersAreTheUsersJoinedOnIrc() throws Exception {
    // Kept open in try-with-resources, so the join lasts while chatters are asked for.
    try (Socket irc = SSLSocketFactory.getDefault().createSocket("irc.chat.twitch.tv", 443)) {
      Writer out = new OutputStreamWriter(irc.getOutputStream(), "UTF-8");
      // IRC registration and join, each line ending in CRLF as the protocol requires.
      out.write("PASS oauth:" + TOKEN + "\r\nNICK heidi\r\nJOIN #alice\r\n");
      out.flush();
      BufferedReader in = new BufferedReader(new InputStreamReader(irc.getInputStream(), "UTF-8"));
      String line;
      // Reads until numeric 366, the end of the names list sent after a join; a closed stream
      // leaves line null and fails the next assertion.
      while ((line = in.readLine()) != null && !line.contains(" 366 ")) { }
      assertNotNull("not joined", line);
      // The name is passed capitalised yet lists the room joined above, with the joining user as
      // its only viewer.
      Chatters chatters = gson.fromJson(call(c -> HttpRequests.sendLowerCase("Alice", c, context)).body, Chatters.class);
      assertEquals(1, chatters.chatterCount);
      assertEquals("heidi", chatters.chatters.viewers.get(0));
      assertTrue(chatters.chatters.broadcaster.isEmpty());
    }
  }

  @Test
  public void userEmoteSetsReadAsTheChatReadsThem() throws Exception {
    // by position, as ChatService and ChatFragment read it: {"emoticon_sets":{"<set>":[{id, code}]}}
    JsonReader reader = new JsonReader(new StringReader(call(c -> HttpRequests.sendTaggedAlt("1008", TOKEN, c, context)).body));
    // Lenient parsing, as the comment above says the chat reads it.
    reader.setLenient(true);
    Map<String, String> sets = new HashMap<>();
    reader.beginObject();
    reader.nextName();
    reader.beginObject();
    while (reader.hasNext()) {
      String set = reader.nextName();
      reader.beginArray();
      while (reader.hasNext()) {
        reader.beginObject();
        reader.nextName();
        String id = reader.nextString();
        reader.nextName();
        // Maps each emote code to its set and id, for example "Kappa" to "0/25".
        sets.put(reader.nextString(), set + "/" + id);
        reader.endObject();
      }
      reader.endArray();
    }
    assertEquals("0/25", sets.get("Kappa"));
    assertEquals("1001/301001", sets.get("aliceHi"));
    assertFalse(sets.containsKey("bobWave"));
  }

  @Test
  public void loginCodeTradesOnceForAToken() throws Exception {
    // the authorize page LoginFragment loads redirects with a code
    Response page = HttpRequests.httpClient.newBuilder().followRedirects(false).build().newCall(new Request.Builder()
        .url("https://id.twitch.tv/oauth2/authorize?client_id=" + HttpRequests.Hosts.clientId + "&redirect_uri=" + HttpRequests.Hosts.redirectUri
            + "&response_type=code&scope=user_read chat:read").build()).execute();
    String code = HttpRequests.extractValue(page.header("Location"));
    // Closed because its body is never read, which releases the connection.
    page.close();
    assertNotNull(code);

    JSONObject tokens = new JSONObject(call(c -> HttpRequests.requestTokens(code, c, context)).body);
    String token = tokens.getString("access_token");
    assertFalse(tokens.getString("refresh_token").isEmpty());
    assertEquals("heidi", new JSONObject(call(c -> HttpRequests.sendRaw(token, c, context)).body).getString("name"));

    // Trading the same code again is refused with 400 and no access token.
    Got again = call(c -> HttpRequests.requestTokens(code, c, context));
    assertEquals(400, again.code);
    assertFalse(new JSONObject(again.body).has("access_token"));
  }
}
