/*
 * Builds each request URL by joining fixed hosts with caller values, then sends it through one
 * shared OkHttp client via send, which adds the common headers and enqueues the call. Public
 * methods differ only in URL, HTTP method and whether a user token goes along, and several names
 * issue the identical request. Nothing is parsed here: the raw Response reaches the caller's
 * ResponseCallback, which decides from the status code and body what happened.
 */
package app.net.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One request per method. Every response, whatever its status, goes to onResponse on OkHttp's
 * thread; only a failed call goes to onFailure. The Context argument is taken for the callers'
 * sake and is not used.
 */
public class HttpRequests {

    public interface ResponseCallback {
        /**
         * The callee owns the Response: it must close it or read its body to the end to free the
         * connection, and it must check the status, since a 404 or 500 arrives here too.
         */
        void onResponse(Response response);

        /**
         * Reached for transport failures such as timeouts, unreachable hosts or cancelled calls;
         * no Response exists then.
         */
        void onFailure(IOException e);
    }

    public static class Hosts {
        /** The app's registered Twitch client id and secret (set these for a real login). */
        public static String clientId = "";
        /**
         * clientSecret is sent only by requestTokens, as a query parameter of the code exchange;
         * clientId goes into every request's Client-ID header and into both OAuth URLs.
         */
        public static String clientSecret = "";
        /**
         * Both API bases end in "/", so the methods append paths without a leading slash.
         */
        public static final String kraken = "https://api.twitch.tv/kraken/";
        public static final String api = "https://api.twitch.tv/api/";
        /**
         * Sent URL-encoded by requestTokens; under OAuth it has to match the redirect used when
         * the code was issued.
         */
        public static final String redirectUri = "https://login-redirect.example";
    }

    /**
     * String.format fills the three %s in order and encodes nothing, so callers pass the channel
     * already lowercased and the token already encoded.
     */
    public static class Endpoints {
        /** Lowercased channel, URL-encoded token, sig. */
        public static final String playlistUrl = "https://usher.ttvnw.net/api/channel/hls/%s.m3u8?token=%s&sig=%s&allow_source=true&player=twitchweb&allow_spectre=true&allow_audio_only=true";
    }

    /**
     * A single client for all calls, so its connection pool and dispatcher threads are shared; it
     * runs with OkHttp's default timeouts.
     */
    public static final OkHttpClient httpClient = new OkHttpClient();

    /** The value of "code" in the login redirect URL. */
    public static String extractValue(String url) {
        // Returns null when the URL has no code parameter; Uri decodes percent-escapes in the
        // value.
        return Uri.parse(url).getQueryParameter("code");
    }

    private static void send(Request.Builder builder, String token, final ResponseCallback callback) {
        // header() replaces rather than appends, and every request gets these two, including the
        // OAuth and badge hosts.
        builder.header("Client-ID", Hosts.clientId).header("Accept", "application/vnd.twitchtv.v5+json");
        // A null token sends the request anonymously; otherwise the header value is "OAuth "
        // followed by the token.
        if (token != null) builder.header("Authorization", "OAuth " + token);
        // enqueue returns at once; both callbacks run on OkHttp's dispatcher thread, so view
        // updates must be posted, for example through AppExecutors.mainThread().
        httpClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                callback.onResponse(response);
            }
        });
    }

    private static void get(String url, String token, ResponseCallback callback) {
        // A builder with no method set sends GET.
        send(new Request.Builder().url(url), token, callback);
    }

    private static String page(int offset, int limit) {
        // page(20, 10) gives "offset=20&limit=10"; several public methods take limit before
        // offset, so check the argument order when calling them.
        return "offset=" + offset + "&limit=" + limit;
    }

    // Users by login: {"users":[{"_id","name","display_name","logo"}]}
    private static void users(String login, String token, ResponseCallback callback) {
        get(Hosts.kraken + "users?login=" + Uri.encode(login), token, callback);
    }

    /**
     * This and the seven methods after it send the same users-by-login request, always without a
     * token; the login is URL-encoded.
     */
    public static void getUsersByLogin(String login, ResponseCallback callback, Context context) { users(login, null, callback); }

    public static void sendFormattedL(String login, ResponseCallback callback, Context context) { users(login, null, callback); }

    public static void requestUsers(String login, ResponseCallback callback, Context context) { users(login, null, callback); }

    public static void requestUser(String login, ResponseCallback callback, Context context) { users(login, null, callback); }

    public static void fetchUserId(String login, ResponseCallback callback, Context context) { users(login, null, callback); }

    public static void fetchUser(String login, ResponseCallback callback, Context context) { users(login, null, callback); }

    public static void fetchUsers(String login, ResponseCallback callback, Context context) { users(login, null, callback); }

    public static void getUser(String login, ResponseCallback callback, Context context) { users(login, null, callback); }


    // The logged-in user: {"name"}
    public static void sendRaw(String token, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "user", token, callback);
    }

    // Follow status of channel chanId for user userId: 404 "Not Found" when not following
    public static void sendFormattedTwo(String userId, String chanId, String token, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "users/" + userId + "/follows/channels/" + chanId, token, callback);
    }

    // Follow (PUT) or unfollow (DELETE)
    public static void sendTaggedConditional(String userId, String chanId, String token, boolean follow, ResponseCallback callback, Context context) {
        // The ids go into the path as given, without encoding.
        Request.Builder builder = new Request.Builder().url(Hosts.kraken + "users/" + userId + "/follows/channels/" + chanId);
        // OkHttp requires a body for PUT, so an empty one with no media type is sent; DELETE goes
        // without a body.
        send(follow ? builder.put(RequestBody.create(null, "")) : builder.delete(), token, callback);
    }

    // Channels followed by a user: {"_total","follows":[{"channel"}]}
    public static void getUserFollows(String userId, int limit, int offset, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "users/" + userId + "/follows/channels?" + page(offset, limit), null, callback);
    }

    // Followers of a channel: {"_total","follows":[{"user"}]}
    public static void sendIfSetRange(String chanId, int limit, int offset, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "channels/" + chanId + "/follows?" + page(offset, limit), null, callback);
    }

    // Live streams of followed channels: {"_total","streams"}
    public static void sendIfSetWithIds(int limit, int offset, String token, String login, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "streams/followed?" + page(offset, limit), token, callback);
    }

    // A channel record: {"followers", ...}
    public static void getChannelById(String chanId, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "channels/" + chanId, null, callback);
    }

    // Past broadcasts and highlights: {"_total","videos"}
    public static void sendWithCounts(String chanId, int offset, int limit, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "channels/" + chanId + "/videos?broadcast_type=archive&" + page(offset, limit), null, callback);
    }

    /**
     * Same request as sendWithCounts, but it lists highlights instead of archived broadcasts.
     */
    public static void sendWithCountsThird(String chanId, int offset, int limit, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "channels/" + chanId + "/videos?broadcast_type=highlight&" + page(offset, limit), null, callback);
    }

    // Top clips: {"_cursor","clips"}; the cursor goes along only when there is one
    private static void clips(String filter, String cursor, int limit, ResponseCallback callback) {
        get(Hosts.kraken + "clips/top?" + filter + "&limit=" + limit + (TextUtils.isEmpty(cursor) ? "" : "&cursor=" + Uri.encode(cursor)), null, callback);
    }

    public static void sendConditionalName(String cursor, int limit, String channel, ResponseCallback callback, Context context) {
        // The filter value is encoded here; a null or empty cursor asks for the first page, and
        // the _cursor from the previous response continues from there.
        clips("channel=" + Uri.encode(channel), cursor, limit, callback);
    }

    public static void sendConditionalNameAlt(String cursor, int limit, String language, ResponseCallback callback, Context context) {
        // Same clip request, filtered by language instead of channel.
        clips("language=" + Uri.encode(language), cursor, limit, callback);
    }

    // Top games: {"_total","top":[{"game"}]}
    public static void sendCounts(int limit, int offset, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "games/top?" + page(offset, limit), null, callback);
    }

    // Live streams, all or of one game: {"_total","streams"}
    public static void sendWithCountsAlt(int offset, int limit, String language, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "streams?" + page(offset, limit) + "&language=" + Uri.encode(language), null, callback);
    }

    /**
     * Like sendWithCountsAlt plus a game filter, encoded the same way as the language.
     */
    public static void getGameStreams(int offset, int limit, String language, String game, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "streams?game=" + Uri.encode(game) + "&" + page(offset, limit) + "&language=" + Uri.encode(language), null, callback);
    }

    // Search: channels {"_total","channels"}, games {"games"}, streams {"_total","streams"}
    public static void sendWithIds(int offset, int limit, String query, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "search/channels?query=" + Uri.encode(query) + "&" + page(offset, limit), null, callback);
    }

    /**
     * Game search takes no offset or limit.
     */
    public static void sendFormatted(String query, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "search/games?query=" + Uri.encode(query), null, callback);
    }

    public static void sendWithIdsAndName(int offset, int limit, String language, String query, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "search/streams?query=" + Uri.encode(query) + "&" + page(offset, limit) + "&language=" + Uri.encode(language), null, callback);
    }

    // The stream of a channel id: {"stream": null or {"game","viewers","channel"}}
    public static void requestStream(String chanId, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "streams/" + chanId, null, callback);
    }

    /**
     * Sends exactly the request requestStream sends; chanId goes into the path unencoded.
     */
    public static void sendReplacedSpaces(String chanId, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "streams/" + chanId, null, callback);
    }

    // Chatters of a channel: {"chatter_count","chatters":{...}}
    public static void sendLowerCase(String channel, ResponseCallback callback, Context context) {
        get("https://tmi.twitch.tv/group/user/" + channel.toLowerCase() + "/chatters", null, callback);
    }

    // Channels a channel hosts: {"hosts":[{"target_login","target_display_name"}]}
    public static void getHosts(String chanId, ResponseCallback callback, Context context) {
        get("https://tmi.twitch.tv/hosts?include_logins=1&host=" + chanId, null, callback);
    }

    // Channel panels: [{"display_order","kind","data":{"title","description","image","link"}}]
    public static void getChannelPanels(String channel, ResponseCallback callback, Context context) {
        get(Hosts.api + "channels/" + channel + "/panels", null, callback);
    }

    // Emote sets of a user: {"emoticon_sets":{"<set>":[{"id","code"}]}}
    public static void sendTagged(String userId, String token, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "users/" + userId + "/emotes", token, callback);
    }

    /**
     * Same request as sendTagged, sent with the user's token.
     */
    public static void sendTaggedAlt(String userId, String token, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "users/" + userId + "/emotes", token, callback);
    }

    // Users a user blocks: {"blocks":[{"user":{"name"}}]}
    public static void sendIfSet(String userId, String token, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "users/" + userId + "/blocks", token, callback);
    }

    // Cheer actions of a channel: {"actions":[{"prefix","tiers"}]}
    public static void sendPrefixed(String chanId, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "bits/actions?channel_id=" + chanId, null, callback);
    }

    // Badge sets of a channel: {"badge_sets":{"subscriber":{"versions"},"bits":{"versions"}}}
    public static void requestBadgeSets(String chanId, ResponseCallback callback, Context context) {
        get("https://badges.twitch.tv/v1/badges/channels/" + chanId + "/display", null, callback);
    }

    /**
     * Same request as requestBadgeSets.
     */
    public static void fetchBadgeSets(String chanId, ResponseCallback callback, Context context) {
        get("https://badges.twitch.tv/v1/badges/channels/" + chanId + "/display", null, callback);
    }

    // Chat badges of a channel: {"subscriber":{"image"}}
    public static void requestChatBadges(String chanId, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "chat/" + chanId + "/badges", null, callback);
    }

    /**
     * Same request as requestChatBadges.
     */
    public static void fetchChannelBadges(String chanId, ResponseCallback callback, Context context) {
        get(Hosts.kraken + "chat/" + chanId + "/badges", null, callback);
    }

    // Playback access tokens: {"token","sig"}
    public static void requestAccessToken(String channel, String token, ResponseCallback callback, Context context) {
        get(Hosts.api + "channels/" + channel + "/access_token", token, callback);
    }

    // The chat screen's first step to the live state reads the token and sig (SigTokenCallback)
    public static void getChannelInfo(String channel, String token, ResponseCallback callback, Context context) {
        // Only forwards to requestAccessToken; a null token makes the request anonymous.
        requestAccessToken(channel, token, callback, context);
    }

    /**
     * VOD tokens are always requested without a user token; videoId is inserted unencoded.
     */
    public static void requestVodAccessToken(String videoId, ResponseCallback callback, Context context) {
        get(Hosts.api + "vods/" + videoId + "/access_token", null, callback);
    }

    // The channel's playlist with its token and sig
    public static void sendFormattedThree(String channel, String encodedToken, String sig, ResponseCallback callback, Context context) {
        get(String.format(Endpoints.playlistUrl, channel, encodedToken, sig), null, callback);
    }

    // Login: the code for tokens {"access_token","refresh_token"}; logout revokes the token
    public static void requestTokens(String code, ResponseCallback callback, Context context) {
        // The code exchange is a POST with an empty body and every parameter in the query; no user
        // token is passed, but send still adds Client-ID. The code and redirect URI are encoded,
        // the client id and secret are not.
        send(new Request.Builder().url("https://id.twitch.tv/oauth2/token?client_id=" + Hosts.clientId + "&client_secret=" + Hosts.clientSecret
                + "&code=" + Uri.encode(code) + "&grant_type=authorization_code&redirect_uri=" + Uri.encode(Hosts.redirectUri)).post(RequestBody.create(null, "")), null, callback);
    }

    public static void revokeToken(String token, ResponseCallback callback, Context context) {
        // Revocation is also a POST; the token travels encoded in the query rather than in an
        // Authorization header.
        send(new Request.Builder().url("https://id.twitch.tv/oauth2/revoke?client_id=" + Hosts.clientId + "&token=" + Uri.encode(token)).post(RequestBody.create(null, "")), null, callback);
    }
}
