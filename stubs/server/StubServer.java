// StubServer: a small local stand-in for the outside services the app calls, for runs and tests
// on a machine with no way out. It is not the real service. From the data file it loads at start it
// serves the HTTP API (api.twitch.tv kraken/v5 and /api), the chatters and hosts lists
// (tmi.twitch.tv), chat badges (badges.twitch.tv), a plain OAuth stand-in (id.twitch.tv), HLS
// playlists and tiny MPEG-TS segments that give a player one H.264 track's format but no picture
// (usher.ttvnw.net), the third-party emote APIs (api.betterttv.net, api.frankerfacez.com),
// solid-colour images for every image host, and IRC over TLS.
//
// Run (stubs/start.sh does this, after making the certificate and the hosts file):
//   java stubs/server/StubServer.java <data file> <keystore.p12> <password>
// HTTPS listens on 127.0.0.1:443, plain HTTP on 127.0.0.1:80 (the app loads some images over
// http://), IRC over TLS on 127.0.0.2:443 (STUB_NET=127.0.N moves them to 127.0.N.1 and .2). Which service answers is chosen by the Host header.
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class StubServer {
  // ---- data, loaded from the data file ----
  record User(String id, String login, String display, String color, String type, String btype, String bio) {}
  record Game(String id, String name) {}
  record Live(String login, String game, long viewers, String lang, String title, long id) {}
  record Video(String id, String login, String kind, String title, long length, long views, String game) {}
  record Clip(String slug, String login, String title, long views, String game, String lang) {}
  record Emote(String id, String code, String set) {}
  record Bttv(String id, String code, String channel, String type) {}
  record Ffz(String id, String name, String set) {}

  static final Map<String, User> usersByLogin = new LinkedHashMap<>(), usersById = new LinkedHashMap<>();
  static final List<Game> games = new ArrayList<>();
  static final List<Live> streams = new ArrayList<>();
  static final List<Video> videos = new ArrayList<>();
  static final List<Clip> clips = new ArrayList<>();
  static final List<Emote> emotes = new ArrayList<>();
  static final List<Bttv> bttv = new ArrayList<>();
  static final List<Ffz> ffz = new ArrayList<>();
  static final List<String[]> panels = new ArrayList<>(), notices = new ArrayList<>(), userNotices = new ArrayList<>();
  static final Map<String, String> subSets = new HashMap<>(), ffzRooms = new HashMap<>(), hosts = new HashMap<>();
  static final Map<String, Integer> subs = new HashMap<>();          // "user|channel" -> months
  static final Set<String> mods = new HashSet<>(), vips = new HashSet<>(); // "channel|login"
  static final List<String> cheers = new ArrayList<>(), ffzGlobal = new ArrayList<>();
  static String signIn;
  // ---- state that requests change ----
  static final Map<String, String> follows = new LinkedHashMap<>();  // "from|to" -> created_at
  static final Map<String, String> blocks = new LinkedHashMap<>();   // "user|target" -> updated_at
  static final Map<String, String> tokens = new ConcurrentHashMap<>(), refreshTokens = new ConcurrentHashMap<>(),
      codes = new ConcurrentHashMap<>();                               // token/code -> login
  static final Map<String, Set<Client>> rooms = new ConcurrentHashMap<>(); // "#channel" -> IRC clients
  static final Map<String, Long> bans = new ConcurrentHashMap<>();   // "channel|login" -> until (ms)
  static final byte[] secret = new byte[16];
  static final Random random = new Random();

  public static void main(String[] args) throws Exception {
    load(args[0]);
    random.nextBytes(secret);
    SSLContext ssl = SSLContext.getInstance("TLS");
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(args[1])) { ks.load(in, args[2].toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, args[2].toCharArray());
    ssl.init(kmf.getKeyManagers(), null, null);
    String net = System.getenv().getOrDefault("STUB_NET", "127.0.0");
    HttpsServer https = HttpsServer.create(new InetSocketAddress(net + ".1", 443), 50);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    HttpServer http = HttpServer.create(new InetSocketAddress(net + ".1", 80), 50);
    for (HttpServer s : List.of(https, http)) {
      s.createContext("/", StubServer::handle);
      s.setExecutor(Executors.newCachedThreadPool());
      s.start();
    }
    SSLServerSocket irc = (SSLServerSocket) ssl.getServerSocketFactory()
        .createServerSocket(443, 50, InetAddress.getByName(net + ".2"));
    new Thread(() -> { while (true) { try { new Client(irc.accept()).start(); } catch (IOException e) { log("irc accept: " + e); } } }).start();
    log("ready: https " + net + ".1:443, http " + net + ".1:80, irc " + net + ".2:443");
  }

  static void log(String s) { System.out.println(new Date() + " " + s); }

  static void load(String file) throws IOException {
    for (String line : java.nio.file.Files.readAllLines(java.nio.file.Path.of(file))) {
      if (line.isBlank() || line.startsWith("#")) continue;
      String[] f = (line + "|x").split("\\|", -1);   // the extra field keeps trailing empty ones
      switch (f[0]) {
        case "user" -> { User u = new User(f[1], f[2], f[3], f[4], f[5], f[6], f[7]); usersByLogin.put(u.login, u); usersById.put(u.id, u); }
        case "signin" -> signIn = f[1];
        case "token" -> tokens.put(f[2], f[1]);
        case "game" -> games.add(new Game(f[1], f[2]));
        case "stream" -> streams.add(new Live(f[1], f[2], Long.parseLong(f[3]), f[4], f[5], 30000 + streams.size()));
        case "video" -> videos.add(new Video(f[1], f[2], f[3], f[4], Long.parseLong(f[5]), Long.parseLong(f[6]), f[7]));
        case "clip" -> clips.add(new Clip(f[1], f[2], f[3], Long.parseLong(f[4]), f[5], f[6]));
        case "follow" -> follows.put(f[1] + "|" + f[2], "2020-01-0" + (1 + follows.size() % 9) + "T12:00:00Z");
        case "block" -> blocks.put(f[1] + "|" + f[2], "2020-02-01T12:00:00Z");
        case "sub" -> subs.put(f[1] + "|" + f[2], Integer.parseInt(f[3]));
        case "mod" -> mods.add(f[1] + "|" + f[2]);
        case "vip" -> vips.add(f[1] + "|" + f[2]);
        case "emote" -> emotes.add(new Emote(f[1], f[2], f[3]));
        case "subset" -> subSets.put(f[1], f[2]);
        case "cheer" -> cheers.add(f[1]);
        case "bttv" -> bttv.add(new Bttv(f[1], f[2], f[3], f[4]));
        case "ffz" -> ffz.add(new Ffz(f[1], f[2], f[3]));
        case "ffzglobal" -> ffzGlobal.add(f[1]);
        case "ffzroom" -> ffzRooms.put(f[1], f[2]);
        case "panel" -> panels.add(f);
        case "host" -> hosts.put(f[1], f[2]);
        case "notice" -> notices.add(f);
        case "usernotice" -> userNotices.add(f);
        default -> log("data: unknown record " + f[0]);
      }
    }
  }

  // ---- tiny JSON writer: Map, List, String, Number, Boolean, null ----
  static Map<String, Object> obj(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  static String json(Object o) {
    if (o == null) return "null";
    if (o instanceof Number || o instanceof Boolean) return o.toString();
    if (o instanceof Map<?, ?> m) {
      StringJoiner j = new StringJoiner(",", "{", "}");
      m.forEach((k, v) -> j.add(json(k) + ":" + json(v)));
      return j.toString();
    }
    if (o instanceof Collection<?> c) {
      StringJoiner j = new StringJoiner(",", "[", "]");
      c.forEach(v -> j.add(json(v)));
      return j.toString();
    }
    StringBuilder b = new StringBuilder("\"");
    for (char ch : o.toString().toCharArray()) {
      if (ch == '"' || ch == '\\') b.append('\\').append(ch);
      else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
      else b.append(ch);
    }
    return b.append('"').toString();
  }

  // ---- HTTP ----
  static class Reply extends RuntimeException {   // thrown to answer at once with an error
    final int status; final Object body;
    Reply(int status, Object body) { super(null, null, false, false); this.status = status; this.body = body; }
  }

  static Reply error(int status, String error, String message) {
    return new Reply(status, obj("error", error, "status", status, "message", message));
  }

  static void handle(HttpExchange ex) throws IOException {
    try (ex) {
      String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
      String path = ex.getRequestURI().getRawPath();
      Map<String, String> q = params(ex.getRequestURI().getRawQuery());
      if (ex.getRequestMethod().equals("POST") || ex.getRequestMethod().equals("PUT"))
        q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
      Object body;
      int status = 200;
      try {
        body = route(ex, host, path, q);
      } catch (Reply r) {
        status = r.status;
        body = r.body;
      }
      log(ex.getRequestMethod() + " " + host + ex.getRequestURI() + " -> " + status);
      byte[] bytes;
      String type = "application/json";
      if (body instanceof byte[] b) { bytes = b; type = b.length > 3 && b[0] == 'G' && b[1] == 'I' ? "image/gif" : "image/png"; }
      else if (body instanceof String s) { bytes = s.getBytes(StandardCharsets.UTF_8); type = s.startsWith("#EXTM3U") ? "application/vnd.apple.mpegurl" : "text/plain"; }
      else if (body instanceof Seg s) { bytes = s.bytes; type = "video/mp2t"; }
      else bytes = json(body).getBytes(StandardCharsets.UTF_8);
      if (status == 204 || status == 302) { ex.sendResponseHeaders(status, -1); return; }
      ex.getResponseHeaders().set("Content-Type", type);
      ex.sendResponseHeaders(status, bytes.length);
      ex.getResponseBody().write(bytes);
    } catch (RuntimeException e) {
      log("error on " + ex.getRequestURI() + ": " + e);
      e.printStackTrace();
    }
  }

  record Seg(byte[] bytes) {}

  static Map<String, String> params(String raw) {
    Map<String, String> m = new LinkedHashMap<>();
    if (raw == null || raw.isEmpty()) return m;
    for (String p : raw.split("&")) {
      int i = p.indexOf('=');
      if (i < 0) m.put(URLDecoder.decode(p, StandardCharsets.UTF_8), "");
      else m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
    }
    return m;
  }

  static Object route(HttpExchange ex, String host, String path, Map<String, String> q) {
    String method = ex.getRequestMethod();
    String[] p = path.replaceAll("^/+|/+$", "").split("/+");
    return switch (host) {
      case "api.twitch.tv" -> {
        if (p[0].equals("api")) yield api(p, q);
        if (!p[0].equals("kraken") && !p[0].equals("v5")) throw error(404, "Not Found", "no such API path here");
        yield kraken(ex, method, Arrays.copyOfRange(p, 1, p.length), q);
      }
      case "id.twitch.tv" -> oauth(ex, p, q);
      case "tmi.twitch.tv" -> tmi(p, q);
      case "badges.twitch.tv" -> badges(p);
      case "usher.ttvnw.net" -> usher(p, q);
      case "api.betterttv.net" -> betterttv(p);
      case "api.frankerfacez.com" -> frankerfacez(p);
      case "static-cdn.jtvnw.net", "cdn.betterttv.net", "cdn.frankerfacez.com", "clips-media-assets2.twitch.tv" -> image(host, path);
      default -> throw error(404, "Not Found", "no such host here: " + host);
    };
  }

  // ---- lookups and object shapes (kraken v5) ----
  static User user(String idOrLogin) {
    User u = usersById.containsKey(idOrLogin) ? usersById.get(idOrLogin) : usersByLogin.get(String.valueOf(idOrLogin).toLowerCase());
    if (u == null) throw error(404, "Not Found", "User does not exist");
    return u;
  }

  static Live live(String login) { return streams.stream().filter(s -> s.login.equals(login)).findFirst().orElse(null); }

  static String logo(User u) { return "https://static-cdn.jtvnw.net/jtv_user_pictures/" + u.login + "-profile_image-300x300.png"; }

  static Map<String, Object> userJson(User u) {
    return obj("_id", u.id, "bio", u.bio, "created_at", "2015-05-01T12:00:00Z", "display_name", u.display, "logo", logo(u),
        "name", u.login, "type", u.type, "updated_at", "2020-05-01T12:00:00Z");
  }

  static long followers(User u) { return follows.keySet().stream().filter(k -> k.endsWith("|" + u.login)).count(); }

  static Map<String, Object> channelJson(User u) {
    Live s = live(u.login);
    String game = s != null ? s.game : videos.stream().filter(v -> v.login.equals(u.login)).map(Video::game).findFirst().orElse("");
    String lang = s != null ? s.lang : "en";
    return obj("_id", u.id, "broadcaster_language", lang, "broadcaster_type", u.btype, "created_at", "2015-05-01T12:00:00Z",
        "description", u.bio, "display_name", u.display, "followers", followers(u), "game", game, "language", lang,
        "logo", logo(u), "mature", false, "name", u.login, "partner", u.btype.equals("partner"),
        "profile_banner", null, "status", s != null ? s.title : u.display + "'s channel", "updated_at", "2020-05-01T12:00:00Z",
        "url", "https://www.twitch.tv/" + u.login, "video_banner", null, "views", 1000 + followers(u) * 100);
  }

  static Map<String, Object> sizes(String base, String ext, int... wh) {
    return obj("large", base + wh[0] + "x" + wh[1] + ext, "medium", base + wh[2] + "x" + wh[3] + ext,
        "small", base + wh[4] + "x" + wh[5] + ext, "template", base + "{width}x{height}" + ext);
  }

  static Map<String, Object> streamJson(Live s) {
    User u = user(s.login);
    return obj("_id", s.id, "average_fps", 60, "broadcast_platform", "live", "channel", channelJson(u), "created_at", "2026-01-01T10:00:00Z",
        "delay", 0, "game", s.game, "is_playlist", false, "preview",
        sizes("https://static-cdn.jtvnw.net/previews-ttv/live_user_" + u.login + "-", ".jpg", 640, 360, 320, 180, 80, 45),
        "stream_type", "live", "video_height", 720, "viewers", s.viewers);
  }

  static Map<String, Object> gameJson(Game g) {
    String base = "https://static-cdn.jtvnw.net/ttv-boxart/" + URLEncoder.encode(g.name, StandardCharsets.UTF_8).replace("+", "%20") + "-";
    return obj("_id", Long.parseLong(g.id), "box", sizes(base, ".jpg", 272, 380, 136, 190, 52, 72), "giantbomb_id", 0,
        "localized_name", g.name, "locale", "en-us", "logo", sizes(base + "logo-", ".jpg", 240, 144, 120, 72, 60, 36),
        "name", g.name, "popularity", streams.stream().filter(s -> s.game.equals(g.name)).mapToLong(Live::viewers).sum());
  }

  static Map<String, Object> videoJson(Video v) {
    User u = user(v.login);
    String thumb = "https://static-cdn.jtvnw.net/s3_vods/" + v.id + "/thumb/thumb0-";
    List<Object> th = List.of(obj("type", "generated", "url", thumb + "320x240.jpg"));
    return obj("_id", v.id, "broadcast_id", Long.parseLong(v.id.substring(1)) * 7, "broadcast_type", v.kind,
        "channel", obj("_id", u.id, "display_name", u.display, "name", u.login), "created_at", "2026-01-02T10:00:00Z",
        "description", v.title, "description_html", v.title, "fps", obj("chunked", 60, "720p30", 30), "game", v.game,
        "language", "en", "length", v.length, "preview", sizes(thumb, ".jpg", 640, 360, 320, 180, 80, 45),
        "published_at", "2026-01-02T10:00:00Z", "resolutions", obj("chunked", "1280x720", "720p30", "1280x720"),
        "status", "recorded", "tag_list", "", "thumbnails", obj("large", th, "medium", th, "small", th, "template", th),
        "title", v.title, "url", "https://www.twitch.tv/videos/" + v.id.substring(1), "viewable", "public", "views", v.views);
  }

  static Map<String, Object> clipJson(Clip c) {
    User u = user(c.login);
    String thumb = "https://clips-media-assets2.twitch.tv/" + c.slug + "-preview-";
    return obj("slug", c.slug, "tracking_id", String.valueOf(Math.abs(c.slug.hashCode())), "url", "https://clips.twitch.tv/" + c.slug,
        "embed_url", "https://clips.twitch.tv/embed?clip=" + c.slug, "broadcaster",
        obj("id", u.id, "name", u.login, "display_name", u.display, "channel_url", "https://www.twitch.tv/" + u.login, "logo", logo(u)),
        "curator", obj("id", u.id, "name", u.login, "display_name", u.display, "logo", logo(u)), "vod", null, "game", c.game,
        "language", c.lang, "title", c.title, "views", c.views, "duration", 30.0, "created_at", "2026-01-03T10:00:00Z",
        "thumbnails", obj("medium", thumb + "480x272.jpg", "small", thumb + "260x147.jpg", "tiny", thumb + "86x45.jpg"));
  }

  // ---- paging ----
  static int num(Map<String, String> q, String key, int dflt) {
    try { return Integer.parseInt(q.getOrDefault(key, "")); } catch (NumberFormatException e) { return dflt; }
  }

  static <T> List<T> page(List<T> all, Map<String, String> q) {
    int offset = Math.max(0, num(q, "offset", 0)), limit = Math.min(100, Math.max(1, num(q, "limit", 25)));
    return all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit));
  }

  static boolean matches(String text, String query) { return text.toLowerCase().contains(query.toLowerCase()); }

  static boolean lang(Live s, Map<String, String> q) {
    String l = q.getOrDefault("language", q.getOrDefault("broadcaster_language", ""));
    return l.isEmpty() || l.equals("none") || Arrays.asList(l.split(",")).contains(s.lang);
  }

  static List<Live> byViewers(java.util.stream.Stream<Live> s) {
    return s.sorted(Comparator.comparingLong(Live::viewers).reversed()).toList();
  }

  // ---- tokens: "Authorization: OAuth <t>" or "Bearer <t>", or an oauth_token parameter ----
  static String tokenOf(HttpExchange ex, Map<String, String> q) {
    String h = ex.getRequestHeaders().getFirst("Authorization");
    if (h != null && h.contains(" ")) return h.substring(h.indexOf(' ') + 1).trim();
    return q.get("oauth_token");
  }

  static User authed(HttpExchange ex, Map<String, String> q) {
    String login = tokenOf(ex, q) == null ? null : tokens.get(tokenOf(ex, q));
    if (login == null) throw error(401, "Unauthorized", "authentication failed");
    return user(login);
  }

  static User self(HttpExchange ex, Map<String, String> q, String idOrLogin) {
    User me = authed(ex, q), u = user(idOrLogin);
    if (!me.equals(u)) throw error(403, "Forbidden", "token does not belong to this user");
    return u;
  }

  static synchronized Object kraken(HttpExchange ex, String method, String[] p, Map<String, String> q) {
    String a = p.length > 0 ? p[0] : "", b = p.length > 1 ? p[1] : "", c = p.length > 2 ? p[2] : "";
    String now = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
    switch (p.length + ":" + a) {
      case "1:users": {          // users?login=a,b
        List<Object> l = Arrays.stream(q.getOrDefault("login", "").toLowerCase().split(",")).map(usersByLogin::get)
            .filter(Objects::nonNull).map(StubServer::userJson).map(o -> (Object) o).toList();
        return obj("_total", l.size(), "users", l);
      }
      case "1:user": return userJson(authed(ex, q));
      case "2:users": return userJson(user(b));
      case "1:channel": return channelJson(authed(ex, q));
      case "2:channels": return channelJson(user(b));
      case "3:channels": {
        User u = user(b);
        if (c.equals("follows")) {
          List<Object> l = follows.entrySet().stream().filter(e -> e.getKey().endsWith("|" + u.login)).map(e ->
              (Object) obj("created_at", e.getValue(), "notifications", false, "user", userJson(user(e.getKey().split("\\|")[0])))).toList();
          return obj("_total", l.size(), "follows", page(l, q));
        }
        if (c.equals("videos")) {
          List<String> kinds = Arrays.asList(q.getOrDefault("broadcast_type", "archive,highlight,upload").split(","));
          List<Object> l = videos.stream().filter(v -> v.login.equals(u.login) && kinds.contains(v.kind)).map(v -> (Object) videoJson(v)).toList();
          return obj("_total", l.size(), "videos", page(l, q));
        }
        break;
      }
      case "2:videos": return videoJson(videos.stream().filter(v -> v.id.equals(b) || v.id.equals("v" + b)).findFirst()
          .orElseThrow(() -> error(404, "Not Found", "Video does not exist")));
      case "4:users": {
        User u = user(b);
        if (c.equals("follows")) {        // users/<id>/follows/channels
          List<Object> l = follows.entrySet().stream().filter(e -> e.getKey().startsWith(u.login + "|")).map(e ->
              (Object) obj("created_at", e.getValue(), "notifications", false, "channel", channelJson(user(e.getKey().split("\\|")[1])))).toList();
          return obj("_total", l.size(), "follows", page(l, q));
        }
        if (c.equals("subscriptions")) {  // users/<id>/subscriptions/<channel>
          User ch = user(p[3]);
          self(ex, q, b);
          Integer months = subs.get(u.login + "|" + ch.login);
          if (months == null) throw error(404, "Not Found", u.login + " has no subscriptions to " + ch.login);
          return obj("_id", "sub" + u.id + ch.id, "created_at", "2025-10-01T12:00:00Z", "channel", channelJson(ch), "sub_plan", "1000", "is_gift", false);
        }
        if (c.equals("blocks")) {         // PUT/DELETE users/<id>/blocks/<target>
          User t = user(p[3]);
          self(ex, q, b);
          String key = u.login + "|" + t.login;
          if (method.equals("DELETE")) {
            if (blocks.remove(key) == null) throw error(404, "Not Found", "Block does not exist");
            throw new Reply(204, "");
          }
          blocks.putIfAbsent(key, now);
          return obj("_id", key.hashCode(), "updated_at", blocks.get(key), "user", userJson(t));
        }
        break;
      }
      case "3:users": {
        User u = user(b);
        if (c.equals("blocks")) {
          self(ex, q, b);
          List<Object> l = blocks.entrySet().stream().filter(e -> e.getKey().startsWith(u.login + "|")).map(e ->
              (Object) obj("_id", e.getKey().hashCode(), "updated_at", e.getValue(), "user", userJson(user(e.getKey().split("\\|")[1])))).toList();
          return obj("_total", l.size(), "blocks", page(l, q));
        }
        if (c.equals("emotes")) {
          self(ex, q, b);
          return obj("emoticon_sets", emoteSets(userSets(u.login)));
        }
        break;
      }
      case "5:users": {                  // GET/PUT/DELETE users/<id>/follows/channels/<channel>
        User u = user(b), ch = user(p[4]);
        String key = u.login + "|" + ch.login;
        if (method.equals("PUT")) { self(ex, q, b); follows.putIfAbsent(key, now); }
        else if (method.equals("DELETE")) {
          self(ex, q, b);
          if (follows.remove(key) == null) throw error(404, "Not Found", "Follow not found");
          throw new Reply(204, "");
        }
        if (!follows.containsKey(key)) throw error(404, "Not Found", "Follow not found");
        return obj("created_at", follows.get(key), "notifications", false, "channel", channelJson(ch));
      }
      case "1:streams": {                // streams?game=&channel=&language=&offset=&limit=
        String game = q.getOrDefault("game", ""), chans = q.getOrDefault("channel", "");
        List<Object> l = byViewers(streams.stream().filter(s -> lang(s, q) && (game.isEmpty() || s.game.equalsIgnoreCase(game))
            && (chans.isEmpty() || Arrays.asList(chans.split(",")).contains(user(s.login).id) || Arrays.asList(chans.split(",")).contains(s.login))))
            .stream().map(s -> (Object) streamJson(s)).toList();
        return obj("_total", l.size(), "streams", page(l, q));
      }
      case "2:streams": {
        if (b.equals("followed")) {
          User me = authed(ex, q);
          List<Object> l = byViewers(streams.stream().filter(s -> follows.containsKey(me.login + "|" + s.login)))
              .stream().map(s -> (Object) streamJson(s)).toList();
          return obj("_total", l.size(), "streams", page(l, q));
        }
        Live s = live(user(b).login);
        return obj("stream", s == null ? null : streamJson(s));
      }
      case "2:games": {                  // games/top
        List<Object> l = games.stream().sorted(Comparator.comparingLong(g -> -(long) gameJson(g).get("popularity"))).map(g ->
            (Object) obj("channels", streams.stream().filter(s -> s.game.equals(g.name)).count(), "viewers", gameJson(g).get("popularity"), "game", gameJson(g))).toList();
        return obj("_total", l.size(), "top", page(l, q));
      }
      case "2:search": {
        String query = q.getOrDefault("query", q.getOrDefault("q", ""));
        if (b.equals("channels")) {
          List<Object> l = usersByLogin.values().stream().filter(u -> matches(u.login, query) || matches(u.display, query))
              .map(u -> (Object) channelJson(u)).toList();
          return obj("_total", l.size(), "channels", page(l, q));
        }
        if (b.equals("games")) {
          return obj("games", games.stream().filter(g -> matches(g.name, query)).map(StubServer::gameJson).toList());
        }
        if (b.equals("streams")) {
          List<Object> l = byViewers(streams.stream().filter(s -> lang(s, q) && (matches(s.login, query) || matches(s.game, query) || matches(s.title, query))))
              .stream().map(s -> (Object) streamJson(s)).toList();
          return obj("_total", l.size(), "streams", page(l, q));
        }
        break;
      }
      case "2:clips": {                  // clips/top?channel=&game=&language=&cursor=&limit=
        if (!b.equals("top")) return clipJson(clips.stream().filter(x -> x.slug.equals(b)).findFirst().orElseThrow(() -> error(404, "Not Found", "clip not found")));
        String ch = q.getOrDefault("channel", ""), game = q.getOrDefault("game", ""), lang = q.getOrDefault("language", "");
        List<Object> l = clips.stream().filter(x -> (ch.isEmpty() || Arrays.asList(ch.toLowerCase().split(",")).contains(x.login))
                && (game.isEmpty() || x.game.equalsIgnoreCase(game)) && (lang.isEmpty() || Arrays.asList(lang.split(",")).contains(x.lang)))
            .sorted(Comparator.comparingLong(Clip::views).reversed()).map(x -> (Object) clipJson(x)).toList();
        int offset = 0;
        try { offset = Integer.parseInt(new String(Base64.getDecoder().decode(q.getOrDefault("cursor", "")))); } catch (RuntimeException e) { }
        int limit = Math.min(100, Math.max(1, num(q, "limit", 10)));
        List<Object> pg = l.subList(Math.min(offset, l.size()), Math.min(l.size(), offset + limit));
        String next = offset + limit < l.size() ? Base64.getEncoder().encodeToString(String.valueOf(offset + limit).getBytes()) : "";
        return obj("clips", pg, "_cursor", next);
      }
      case "3:chat": {                   // chat/<channel>/badges
        User u = user(b);
        String img = "https://static-cdn.jtvnw.net/badges/v1/";
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : List.of("admin", "broadcaster", "global_mod", "moderator", "staff", "turbo"))
          m.put(k, obj("alpha", img + k + "/2", "image", img + k + "/1", "svg", img + k + "/3"));
        m.put("subscriber", u.btype.isEmpty() ? null : obj("alpha", img + "subscriber-" + u.id + "/2", "image", img + "subscriber-" + u.id + "/1", "svg", null));
        return m;
      }
      case "2:chat": {                   // chat/emoticon_images?emotesets=0,1001
        if (b.equals("emoticon_images")) return obj("emoticon_sets", emoteSets(Arrays.asList(q.getOrDefault("emotesets", "0").split(","))));
        break;
      }
      case "2:bits": return obj("actions", bitsActions());
      default:
    }
    throw error(404, "Not Found", "no such API path here: " + String.join("/", p));
  }

  static Map<String, Object> emoteSets(Collection<String> sets) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (String set : sets) m.put(set, emotes.stream().filter(e -> e.set.equals(set)).map(e -> obj("id", Long.parseLong(e.id), "code", e.code)).toList());
    return m;
  }

  static List<String> userSets(String login) {
    List<String> l = new ArrayList<>(List.of("0"));
    subSets.forEach((ch, set) -> { if (subs.containsKey(login + "|" + ch) || ch.equals(login)) l.add(set); });
    return l;
  }

  static List<Object> bitsActions() {
    List<Object> actions = new ArrayList<>();
    int[] mins = {1, 100, 1000, 5000, 10000};
    String[] colours = {"#979797", "#9c3ee8", "#1db2a5", "#0099fe", "#f43021"};
    for (String prefix : cheers) {
      List<Object> tiers = new ArrayList<>();
      for (int i = 0; i < mins.length; i++) {
        Map<String, Object> images = new LinkedHashMap<>();
        for (String bg : List.of("dark", "light")) {
          Map<String, Object> states = new LinkedHashMap<>();
          for (String st : List.of("animated", "static")) {
            Map<String, Object> scales = new LinkedHashMap<>();
            for (String sc : List.of("1", "1.5", "2", "3", "4"))
              scales.put(sc, "https://static-cdn.jtvnw.net/bits/" + bg + "/" + st + "/" + prefix.toLowerCase() + mins[i] + "/" + sc + (st.equals("animated") ? ".gif" : ".png"));
            states.put(st, scales);
          }
          images.put(bg, states);
        }
        tiers.add(obj("min_bits", mins[i], "id", String.valueOf(mins[i]), "color", colours[i], "images", images, "can_cheer", true));
      }
      actions.add(obj("prefix", prefix, "scales", List.of("1", "1.5", "2", "3", "4"), "tiers", tiers,
          "backgrounds", List.of("light", "dark"), "states", List.of("static", "animated"), "type", "global_first_party", "priority", 1));
    }
    return actions;
  }

  // ---- api.twitch.tv/api: playback tokens and panels ----
  static String sign(String token) {
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(secret, "HmacSHA1"));
      return HexFormat.of().formatHex(mac.doFinal(token.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  static Object api(String[] p, Map<String, String> q) {
    if (p.length == 4 && p[3].equals("access_token")) {   // api/channels/<name>/access_token, api/vods/<id>/access_token
      String what = p[1].equals("vods") ? "vod_id" : "channel";
      String id = p[1].equals("vods") ? p[2].replaceFirst("^v", "") : user(p[2]).login;
      long expires = System.currentTimeMillis() / 1000 + 3600;
      String token = json(obj(what, id, "expires", expires, "user_id", null, "chansub", obj("restricted_bitrates", List.of())));
      return obj("token", token, "sig", sign(token), "mobile_restricted", false, "expires_at", expires);
    }
    if (p.length == 4 && p[1].equals("channels") && p[3].equals("panels")) {
      User u = user(p[2]);
      return panels.stream().filter(f -> f[1].equals(u.login)).map(f -> obj("_id", Math.abs((f[1] + f[2]).hashCode()), "display_order",
          Integer.parseInt(f[2]), "kind", "default", "user_id", Long.parseLong(u.id), "html_description", "<p>" + f[4] + "</p>",
          "data", obj("title", f[3], "description", f[4], "image", "https://static-cdn.jtvnw.net/panel-" + u.id + "-image-" + f[2],
              "link", f[5]))).toList();
    }
    throw error(404, "Not Found", "no such path here");
  }

  // ---- id.twitch.tv: a plain sign-in stand-in ----
  static Object oauth(HttpExchange ex, String[] p, Map<String, String> q) {
    String what = p.length > 1 ? p[1] : "";
    switch (what) {
      case "authorize": {      // answers with a redirect carrying a code; ?login=<name> picks the user
        String login = user(q.getOrDefault("login", signIn != null ? signIn : usersByLogin.keySet().iterator().next())).login;
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 30);
        codes.put(code, login);
        String uri = q.getOrDefault("redirect_uri", "http://localhost");
        ex.getResponseHeaders().set("Location", uri + (uri.contains("?") ? "&" : "?") + "code=" + code + "&scope="
            + URLEncoder.encode(q.getOrDefault("scope", ""), StandardCharsets.UTF_8) + (q.containsKey("state") ? "&state=" + q.get("state") : ""));
        throw new Reply(302, "");
      }
      case "token": {          // POST: grant_type authorization_code (code) or refresh_token (refresh_token)
        String login = q.getOrDefault("grant_type", "").equals("refresh_token") ? refreshTokens.remove(q.getOrDefault("refresh_token", ""))
            : codes.remove(q.getOrDefault("code", ""));
        if (login == null) throw new Reply(400, obj("status", 400, "message", "Invalid authorization code"));
        String token = UUID.randomUUID().toString().replace("-", "").substring(0, 30), refresh = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, login);
        refreshTokens.put(refresh, login);
        return obj("access_token", token, "refresh_token", refresh, "expires_in", 14400,
            "scope", Arrays.asList(q.getOrDefault("scope", "user_read chat:read chat:edit").split(" ")), "token_type", "bearer");
      }
      case "revoke": {         // POST token=...
        if (tokens.remove(q.getOrDefault("token", "")) == null) throw new Reply(400, obj("status", 400, "message", "Invalid token"));
        return "";
      }
      case "validate": {
        String login = tokenOf(ex, q) == null ? null : tokens.get(tokenOf(ex, q));
        if (login == null) throw new Reply(401, obj("status", 401, "message", "invalid access token"));
        return obj("client_id", q.getOrDefault("client_id", "stub"), "login", login, "scopes", List.of("user_read", "chat:read", "chat:edit"),
            "user_id", user(login).id, "expires_in", 14400);
      }
      default: throw error(404, "Not Found", "no such path here");
    }
  }

  // ---- tmi.twitch.tv: chatters (the users joined on the IRC side) and hosts ----
  static Object tmi(String[] p, Map<String, String> q) {
    if (p.length == 4 && p[0].equals("group") && p[3].equals("chatters")) {
      String ch = p[2].toLowerCase();
      Map<String, List<String>> groups = new LinkedHashMap<>();
      for (String g : List.of("broadcaster", "vips", "moderators", "staff", "admins", "global_mods", "viewers")) groups.put(g, new ArrayList<>());
      Set<Client> in = rooms.getOrDefault("#" + ch, Set.of());
      in.stream().map(c -> c.login).filter(Objects::nonNull).distinct().sorted().forEach(l -> {
        String type = user(l).type;
        groups.get(l.equals(ch) ? "broadcaster" : mods.contains(ch + "|" + l) ? "moderators" : type.equals("staff") ? "staff"
            : type.equals("admin") ? "admins" : type.equals("global_mod") ? "global_mods" : vips.contains(ch + "|" + l) ? "vips" : "viewers").add(l);
      });
      return obj("_links", obj(), "chatter_count", groups.values().stream().mapToInt(List::size).sum(), "chatters", groups);
    }
    if (p.length == 1 && p[0].equals("hosts")) {
      List<Object> l = new ArrayList<>();
      for (String id : q.getOrDefault("host", "").split(",")) {
        if (!usersById.containsKey(id)) continue;
        User u = usersById.get(id);
        Map<String, Object> h = obj("host_id", Long.parseLong(u.id), "host_login", u.login, "host_display_name", u.display);
        if (hosts.containsKey(u.login)) {
          User t = user(hosts.get(u.login));
          h.putAll(obj("target_id", Long.parseLong(t.id), "target_login", t.login, "target_display_name", t.display));
        }
        l.add(h);
      }
      return obj("hosts", l);
    }
    throw error(404, "Not Found", "no such path here");
  }

  // ---- badges.twitch.tv ----
  static Object badges(String[] p) {
    Map<String, Object> sets = new LinkedHashMap<>();
    if (p.length >= 4 && p[2].equals("global")) {
      for (String k : List.of("admin", "broadcaster", "global_mod", "moderator", "staff", "turbo", "partner", "premium", "vip", "founder"))
        sets.put(k, badgeSet(k, List.of("1")));
      sets.put("subscriber", badgeSet("subscriber", List.of("0")));
      sets.put("bits", badgeSet("bits", List.of("1", "100", "1000", "5000", "10000", "25000", "50000", "75000", "100000", "200000",
          "300000", "400000", "500000", "600000", "700000", "800000", "900000", "1000000")));
    } else if (p.length >= 5 && p[2].equals("channels")) {
      User u = user(p[3]);
      if (!u.btype.isEmpty()) {
        sets.put("subscriber", badgeSet("subscriber-" + u.id, List.of("0", "3", "6", "12", "24", "36", "48", "60", "72", "84", "96")));
        sets.put("bits", badgeSet("bits-" + u.id, List.of("1000", "5000", "10000", "25000", "50000", "75000", "100000", "200000", "300000",
            "400000", "500000", "600000", "700000", "800000", "900000", "1000000")));
      }
    } else throw error(404, "Not Found", "no such path here");
    return obj("badge_sets", sets);
  }

  static Map<String, Object> badgeSet(String name, List<String> versions) {
    Map<String, Object> v = new LinkedHashMap<>();
    for (String ver : versions) {
      String img = "https://static-cdn.jtvnw.net/badges/v1/" + name + "-" + ver + "/";
      v.put(ver, obj("image_url_1x", img + "1", "image_url_2x", img + "2", "image_url_4x", img + "3", "description", name + " " + ver,
          "title", name + " " + ver, "click_action", "none", "click_url", ""));
    }
    return obj("versions", v);
  }

  // ---- usher.ttvnw.net: HLS master playlists (checked against the tokens the API issued) ----
  static final String[][] VARIANTS = {{"chunked", "3000000", "1280x720", "avc1.42C01F"},
      {"480p30", "1400000", "852x480", "avc1.42C01F"}, {"audio_only", "160000", null, "mp4a.40.2"}};

  static Object usher(String[] p, Map<String, String> q) {
    String base = "https://usher.ttvnw.net/hls/";
    if (p[0].equals("api") && p.length == 4) {              // api/channel/hls/<name>.m3u8?token=&sig=
      String name = p[3].replace(".m3u8", "").toLowerCase();
      checkSig(q.getOrDefault("token", ""), q.getOrDefault("sig", ""), "channel", name);
      if (live(user(name).login) == null) throw new Reply(404, List.of(obj("url", "", "error", "Can not find channel", "type", "error")));
      return master(base + "live/" + name + "/");
    }
    if (p[0].equals("vod") && p.length == 2) {               // vod/<id>?nauth=&nauthsig=
      String id = p[1].replace(".m3u8", "").replaceFirst("^v", "");
      checkSig(q.getOrDefault("nauth", ""), q.getOrDefault("nauthsig", ""), "vod_id", id);
      return master(base + "vod/" + id + "/");
    }
    if (p[0].equals("hls") && p.length == 5) {               // hls/<live|vod>/<name>/<variant>/<file>
      if (p[4].endsWith(".ts")) return new Seg(segment(p[3]));
      boolean vod = p[1].equals("vod");
      long first = vod ? 0 : System.currentTimeMillis() / 2000;
      StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
      for (long i = first; i < first + 3; i++) b.append("#EXTINF:2.000,\nseg").append(i).append(".ts\n");
      return vod ? b + "#EXT-X-ENDLIST\n" : b.toString();
    }
    throw error(404, "Not Found", "no such path here");
  }

  static void checkSig(String token, String sig, String key, String value) {
    if (!sign(token).equals(sig) || !token.contains(json(key) + ":" + json(value)))
      throw new Reply(403, List.of(obj("url", "", "error", "Unauthorized: token or signature does not match", "type", "error")));
  }

  static String master(String base) {
    StringBuilder b = new StringBuilder("#EXTM3U\n");
    for (String[] v : VARIANTS) {
      b.append("#EXT-X-MEDIA:TYPE=VIDEO,GROUP-ID=\"").append(v[0]).append("\",NAME=\"").append(v[0]).append("\",AUTOSELECT=YES,DEFAULT=YES\n");
      b.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=").append(v[1]).append(v[2] == null ? "" : ",RESOLUTION=" + v[2])
          .append(",CODECS=\"").append(v[3]).append("\",VIDEO=\"").append(v[0]).append("\"\n").append(base).append(v[0]).append("/index.m3u8\n");
    }
    return b.toString();
  }

  // A tiny MPEG-TS segment for one variant, enough for a player to read the video track's format
  // (it shows no picture): a PAT (program 1 -> PMT on PID 0x100), a PMT with its MPEG-2 CRC32 listing
  // one H.264 stream (type 0x1B, PID 0x101), one PES packet with a PTS holding an Annex-B access unit
  // (an SPS: baseline profile, the variant's size in macroblocks, cropped to it, 320x180 when it has
  // none; a PPS; an IDR slice header without picture data), then two null packets (a TS reader
  // looks for five packets' sync bytes).
  static byte[] segment(String variant) {
    String size = Arrays.stream(VARIANTS).filter(v -> v[0].equals(variant) && v[2] != null).map(v -> v[2]).findFirst().orElse("320x180");
    int w = Integer.parseInt(size.split("x")[0]), h = Integer.parseInt(size.split("x")[1]), mw = (w + 15) / 16, mh = (h + 15) / 16;
    ByteArrayOutputStream es = new ByteArrayOutputStream();
    // SPS: profile 66, constraint sets 0 and 1, level 3.1, id 0, log2_max_frame_num-4 0, POC type 2,
    // 1 reference frame, no gaps, size in macroblocks, frame MBs only, direct 8x8, cropping, no VUI.
    es.writeBytes(new Bits().u(8, 66).u(8, 0xC0).u(8, 31).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(mw - 1).ue(mh - 1).u(2, 3)
        .u(1, 1).ue(0).ue((mw * 16 - w) / 2).ue(0).ue((mh * 16 - h) / 2).u(1, 0).nal(0x67));
    // PPS: id 0 on SPS 0, CAVLC, one slice group, 1 reference each list, no weighting, QP 26, deblocking control.
    es.writeBytes(new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).ue(0).ue(0).ue(0).u(1, 1).u(1, 0).u(1, 0).nal(0x68));
    // IDR slice header: first MB 0, I slice, PPS 0, frame_num 0, idr_pic_id 0, marking flags, QP delta 0, no deblocking.
    es.writeBytes(new Bits().ue(0).ue(7).ue(0).u(4, 0).ue(0).u(1, 0).u(1, 0).ue(0).ue(1).nal(0x65));
    byte[] e = es.toByteArray(), pes = new byte[14 + e.length];
    int len = 8 + e.length;
    // PES: stream 0xE0, its length, PTS only (90000 = 1 s).
    System.arraycopy(new byte[] {0, 0, 1, (byte) 0xE0, (byte) (len >> 8), (byte) len, (byte) 0x80, (byte) 0x80, 5, 0x21, 0, 0x05, (byte) 0xBF, 0x21}, 0, pes, 0, 14);
    System.arraycopy(e, 0, pes, 14, e.length);
    ByteArrayOutputStream ts = new ByteArrayOutputStream();
    ts.writeBytes(packet(0, section(0x00, new byte[] {0, 1, (byte) 0xE1, 0x00})));
    ts.writeBytes(packet(0x100, section(0x02, new byte[] {(byte) 0xE1, 0x01, (byte) 0xF0, 0, 0x1B, (byte) 0xE1, 0x01, (byte) 0xF0, 0})));
    ts.writeBytes(packet(0x101, pes));
    ts.writeBytes(packet(0x1FFF, new byte[0]));
    ts.writeBytes(packet(0x1FFF, new byte[0]));
    return ts.toByteArray();
  }

  /** A PSI section (table 0x00 or 0x02, id 1, version 0) after a pointer field, with its MPEG-2 CRC32. */
  static byte[] section(int table, byte[] body) {
    byte[] s = new byte[1 + 8 + body.length + 4];
    int len = s.length - 4;
    s[1] = (byte) table; s[2] = (byte) (0xB0 | len >> 8); s[3] = (byte) len; s[5] = 1; s[6] = (byte) 0xC1;
    System.arraycopy(body, 0, s, 9, body.length);
    int crc = 0xFFFFFFFF;
    for (int i = 1; i < s.length - 4; i++) {
      crc ^= (s[i] & 0xFF) << 24;
      for (int k = 0; k < 8; k++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
    }
    for (int i = 0; i < 4; i++) s[s.length - 4 + i] = (byte) (crc >> 24 - 8 * i);
    return s;
  }

  /** One 188-byte TS packet on the PID (payload start unless a null packet), filled up by adaptation-field stuffing. */
  static byte[] packet(int pid, byte[] payload) {
    byte[] p = new byte[188];
    int stuffing = 184 - payload.length;
    p[0] = 0x47; p[1] = (byte) ((pid == 0x1FFF ? 0 : 0x40) | pid >> 8); p[2] = (byte) pid; p[3] = (byte) (stuffing > 0 ? 0x30 : 0x10);
    if (stuffing > 0) p[4] = (byte) (stuffing - 1);
    if (stuffing > 1) Arrays.fill(p, 6, 4 + stuffing, (byte) 0xFF);
    System.arraycopy(payload, 0, p, 4 + stuffing, payload.length);
    return p;
  }

  /** An H.264 NAL unit's payload written bit by bit (ue = unsigned exp-Golomb). */
  static class Bits {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    int cur, n;

    Bits u(int bits, int v) {
      for (int i = bits - 1; i >= 0; i--) {
        cur = cur << 1 | v >> i & 1;
        if (++n == 8) { out.write(cur); cur = n = 0; }
      }
      return this;
    }

    Bits ue(int v) {
      int bits = 32 - Integer.numberOfLeadingZeros(v + 1);
      return u(bits - 1, 0).u(bits, v + 1);
    }

    /** Start code, NAL header, the payload with its stop bit, and emulation prevention bytes. */
    byte[] nal(int header) {
      u(1, 1);
      while (n != 0) u(1, 0);
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      b.writeBytes(new byte[] {0, 0, 1, (byte) header});
      int zeros = 0;
      for (byte x : out.toByteArray()) {
        if (zeros >= 2 && (x & 0xFF) <= 3) { b.write(3); zeros = 0; }
        b.write(x);
        zeros = x == 0 ? zeros + 1 : 0;
      }
      return b.toByteArray();
    }
  }

  // ---- api.betterttv.net and api.frankerfacez.com ----
  static Object betterttv(String[] p) {
    String ch = p.length == 3 && p[1].equals("channels") ? p[2].toLowerCase() : p.length == 2 && p[1].equals("emotes") ? "*" : null;
    if (ch == null) throw error(404, "Not Found", "no such path here");
    if (!ch.equals("*") && bttv.stream().noneMatch(e -> e.channel.equals(ch))) throw new Reply(404, obj("status", 404, "message", "channel not found"));
    return obj("status", 200, "urlTemplate", "//cdn.betterttv.net/emote/{{id}}/{{image}}", "bots", List.of(),
        "emotes", bttv.stream().filter(e -> e.channel.equals(ch)).map(e -> obj("id", e.id, "channel", ch.equals("*") ? null : ch,
            "code", e.code, "imageType", e.type)).toList());
  }

  static Map<String, Object> ffzSet(String set) {
    return obj("id", Long.parseLong(set), "_type", 1, "title", "Set " + set, "emoticons", ffz.stream().filter(e -> e.set.equals(set)).map(e ->
        obj("id", Long.parseLong(e.id), "name", e.name, "height", 32, "width", 32, "public", true, "hidden", false,
            "urls", obj("1", "//cdn.frankerfacez.com/emoticon/" + e.id + "/1", "2", "//cdn.frankerfacez.com/emoticon/" + e.id + "/2",
                "4", "//cdn.frankerfacez.com/emoticon/" + e.id + "/4"))).toList());
  }

  static Object frankerfacez(String[] p) {
    if (p.length == 3 && p[1].equals("set") && p[2].equals("global")) {
      Map<String, Object> sets = new LinkedHashMap<>();
      ffzGlobal.forEach(s -> sets.put(s, ffzSet(s)));
      return obj("default_sets", ffzGlobal.stream().map(Long::parseLong).toList(), "sets", sets, "users", obj());
    }
    if (p.length == 3 && p[1].equals("set") && p[2].matches("\\d+")) return obj("set", ffzSet(p[2]));
    if (p.length == 3 && p[1].equals("_room") && ffzRooms.containsKey(p[2].toLowerCase())) {
      String ch = p[2].toLowerCase(), set = ffzRooms.get(ch);
      return obj("room", obj("_id", Long.parseLong(set), "id", ch, "twitch_id", Long.parseLong(user(ch).id), "display_name", user(ch).display,
          "set", Long.parseLong(set)), "sets", obj(set, ffzSet(set)));
    }
    throw new Reply(404, obj("error", "Not Found", "message", "No such room", "status", 404));
  }

  // ---- images: one solid colour each, the size taken from the URL ----
  static final Map<String, byte[]> images = new ConcurrentHashMap<>();

  static Object image(String host, String path) {
    if (path.endsWith(".mp4")) throw error(404, "Not Found", "no video files here");
    return images.computeIfAbsent(host + path, k -> {
      int w = 28, h = 28;
      Matcher m = Pattern.compile("(\\d{2,4})x(\\d{2,4})").matcher(path);
      if (m.find()) { w = Math.min(640, Integer.parseInt(m.group(1))); h = Math.min(640, Integer.parseInt(m.group(2))); }
      else if (path.matches(".*/(2|2\\.0|2x)(\\.\\w+)?$")) w = h = 56;
      else if (path.matches(".*/(3|3\\.0|3x|4)(\\.\\w+)?$")) w = h = 112;
      // one colour for every size of one picture
      String key = path.replaceAll("\\d{2,4}x\\d{2,4}", "").replaceAll("/(1|1\\.0|1\\.5|1x|2|2\\.0|2x|3|3\\.0|3x|4)(\\.\\w+)?$", "");
      boolean gif = path.endsWith(".gif") || bttv.stream().anyMatch(e -> e.type.equals("gif") && path.startsWith("/emote/" + e.id + "/"));
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      int rgb = Color.HSBtoRGB(Math.floorMod(key.hashCode(), 360) / 360f, 0.6f, 0.85f);
      for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try { ImageIO.write(img, gif ? "gif" : "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
      return out.toByteArray();
    });
  }

  // ---- IRC over TLS ----
  static final String HOST = ":tmi.twitch.tv";

  static class Client extends Thread {
    final Socket socket;
    final Set<String> caps = ConcurrentHashMap.newKeySet(), joined = ConcurrentHashMap.newKeySet();
    BufferedWriter out;
    volatile boolean closed;
    String pass, nick, login;   // login stays null for an anonymous (justinfan) nick

    Client(Socket socket) { this.socket = socket; setDaemon(true); }

    synchronized void send(String tags, String line) {
      if (closed) return;
      try {
        out.write((tags != null && caps.contains("twitch.tv/tags") ? "@" + tags + " " : "") + line + "\r\n");
        out.flush();
      } catch (IOException e) { close(); }
    }

    void command(String tags, String line) { if (caps.contains("twitch.tv/commands")) send(tags, line); }

    void close() {
      closed = true;
      for (String ch : joined) part(ch);
      try { socket.close(); } catch (IOException e) { }
    }

    @Override public void run() {
      ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
      try (socket) {
        socket.setSoTimeout(10 * 60 * 1000);
        out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        pinger.scheduleAtFixedRate(() -> { if (nick != null) send(null, "PING " + HOST); }, 240, 240, TimeUnit.SECONDS);
        String line;
        while ((line = in.readLine()) != null && !socket.isClosed()) {
          if (line.startsWith("@")) line = line.substring(line.indexOf(' ') + 1);   // client tags are not used
          String[] w = line.split(" ", 2);
          String cmd = w[0].toUpperCase(), arg = w.length > 1 ? w[1] : "";
          if (nick == null && !List.of("PASS", "NICK", "CAP", "USER").contains(cmd)) continue;
          switch (cmd) {
            case "PASS" -> pass = arg;
            case "NICK" -> register(arg.trim().toLowerCase());
            case "USER" -> { }
            case "CAP" -> {
              if (arg.toUpperCase().startsWith("LS")) send(null, HOST + " CAP * LS :twitch.tv/tags twitch.tv/commands twitch.tv/membership");
              else if (arg.toUpperCase().startsWith("REQ")) {
                String want = arg.substring(arg.indexOf(':') + 1).trim();
                caps.addAll(Arrays.asList(want.split(" ")));
                send(null, HOST + " CAP * ACK :" + want);
              }
            }
            case "PING" -> send(null, HOST + " PONG tmi.twitch.tv " + (arg.startsWith(":") ? arg : ":" + arg));
            case "PONG" -> { }
            case "JOIN" -> { for (String ch : arg.trim().toLowerCase().split(",")) join(ch); }
            case "PART" -> { for (String ch : arg.trim().toLowerCase().split(",")) part(ch); }
            case "PRIVMSG" -> {
              int i = arg.indexOf(" :");
              if (i > 0) privmsg(arg.substring(0, i).trim().toLowerCase(), arg.substring(i + 2));
            }
            case "QUIT" -> { close(); return; }
            default -> send(null, HOST + " 421 " + nick + " " + cmd + " :Unknown command");
          }
        }
      } catch (IOException e) {
        // connection ended
      } finally {
        pinger.shutdown();
        close();
      }
    }

    void register(String n) {
      if (!n.startsWith("justinfan")) {
        String token = pass == null ? "" : pass.replaceFirst("^oauth:", "");
        if (!n.equals(tokens.get(token)) || !usersByLogin.containsKey(n)) {
          send(null, HOST + " NOTICE * :Login authentication failed");
          close();
          return;
        }
        login = n;
      }
      nick = n;
      for (String s : List.of("001 " + n + " :Welcome, GLHF!", "002 " + n + " :Your host is tmi.twitch.tv", "003 " + n + " :This server is rather new",
          "004 " + n + " :-", "375 " + n + " :-", "372 " + n + " :You are in a maze of twisty passages, all alike.", "376 " + n + " :>"))
        send(null, HOST + " " + s);
    }

    String prefix() { return ":" + nick + "!" + nick + "@" + nick + ".tmi.twitch.tv"; }

    void join(String ch) {
      if (!ch.startsWith("#") || joined.contains(ch)) return;
      String name = ch.substring(1);
      User owner = usersByLogin.get(name);
      joined.add(ch);
      Set<Client> room = rooms.computeIfAbsent(ch, k -> ConcurrentHashMap.newKeySet());
      room.add(this);
      send(null, prefix() + " JOIN " + ch);
      for (Client c : room) if (c != this && c.caps.contains("twitch.tv/membership")) c.send(null, prefix() + " JOIN " + ch);
      send(null, ":" + nick + ".tmi.twitch.tv 353 " + nick + " = " + ch + " :" + String.join(" ", room.stream().map(c -> c.nick).sorted().toList()));
      send(null, ":" + nick + ".tmi.twitch.tv 366 " + nick + " " + ch + " :End of /NAMES list");
      if (login != null)
        command("badge-info=;badges=" + badges(name, login) + ";color=" + usersByLogin.get(login).color + ";display-name=" + usersByLogin.get(login).display
            + ";emote-sets=" + String.join(",", userSets(login)) + ";mod=" + (isMod(name, login) ? 1 : 0) + ";subscriber=" + (subs.containsKey(login + "|" + name) ? 1 : 0)
            + ";user-type=" + (isMod(name, login) && !login.equals(name) ? "mod" : ""), HOST + " USERSTATE " + ch);
      command("emote-only=0;followers-only=-1;r9k=0;room-id=" + (owner == null ? "" : owner.id) + ";slow=0;subs-only=0", HOST + " ROOMSTATE " + ch);
      if (hosts.containsKey(name)) command(null, HOST + " HOSTTARGET " + ch + " :" + hosts.get(name) + " 0");
      for (String[] f : notices) if (f[1].equals(name)) command("msg-id=" + f[2], HOST + " NOTICE " + ch + " :" + f[3]);
      for (String[] f : userNotices) {
        if (!f[1].equals(name) || !usersByLogin.containsKey(f[3])) continue;
        User u = usersByLogin.get(f[3]);
        command("badge-info=;badges=" + badges(name, u.login) + ";color=" + u.color + ";display-name=" + u.display + ";emotes=;flags=;id=" + UUID.randomUUID()
            + ";login=" + u.login + ";mod=" + (isMod(name, u.login) ? 1 : 0) + ";msg-id=" + f[2] + ";room-id=" + (owner == null ? "" : owner.id)
            + ";subscriber=" + (subs.containsKey(u.login + "|" + name) ? 1 : 0) + ";system-msg=" + f[4].replace("\\", "\\\\").replace(";", "\\:").replace(" ", "\\s")
            + ";tmi-sent-ts=" + System.currentTimeMillis() + ";user-id=" + u.id + ";user-type=", HOST + " USERNOTICE " + ch + (f[5].isEmpty() ? "" : " :" + f[5]));
      }
    }

    void part(String ch) {
      if (!joined.remove(ch)) return;
      Set<Client> room = rooms.getOrDefault(ch, Set.of());
      send(null, prefix() + " PART " + ch);
      for (Client c : room) if (c != this && c.caps.contains("twitch.tv/membership")) c.send(null, prefix() + " PART " + ch);
      room.remove(this);
    }

    void privmsg(String target, String text) {
      if (login == null) return;                             // anonymous: read-only, ignored as the real one does
      User me = usersByLogin.get(login);
      if ((target.equals("#jtv") || joined.contains(target)) && text.startsWith("/w ")) { whisper(me, text); return; }
      if (!joined.contains(target)) return;
      String ch = target.substring(1);
      if (text.startsWith("/") || text.startsWith(".")) {
        String[] w = text.substring(1).trim().split("\\s+");
        switch (w[0].toLowerCase()) {
          case "me" -> text = "\u0001ACTION " + text.substring(text.indexOf("me") + 2).trim() + "\u0001";
          case "timeout", "ban", "unban", "untimeout", "clear" -> { moderate(ch, w); return; }
          default -> { command("msg-id=unrecognized_cmd", HOST + " NOTICE " + target + " :Unrecognized command: /" + w[0]); return; }
        }
      }
      Long until = bans.get(ch + "|" + login);
      if (until != null && until > System.currentTimeMillis()) {
        command(until == Long.MAX_VALUE ? "msg-id=msg_banned" : "msg-id=msg_timedout", HOST + " NOTICE " + target + " :You are "
            + (until == Long.MAX_VALUE ? "permanently banned from talking in " + ch + "." : "timed out for " + (until - System.currentTimeMillis()) / 1000 + " more seconds."));
        return;
      }
      String plain = text.startsWith("\u0001ACTION ") ? text.substring(8, text.length() - 1) : text;
      long bits = 0;
      if (!cheers.isEmpty()) {
        Matcher m = Pattern.compile("(?i)(?:^|\\s)(?:" + String.join("|", cheers) + ")(\\d+)(?=\\s|$)").matcher(plain);
        while (m.find()) bits += Long.parseLong(m.group(1));
      }
      User owner = usersByLogin.get(ch);
      String tags = "badge-info=;badges=" + badges(ch, login) + (bits > 0 ? ";bits=" + bits : "") + ";color=" + me.color + ";display-name=" + me.display
          + ";emotes=" + emotesTag(plain, userSets(login)) + ";flags=;id=" + UUID.randomUUID() + ";mod=" + (isMod(ch, login) ? 1 : 0)
          + ";room-id=" + (owner == null ? "" : owner.id) + ";subscriber=" + (subs.containsKey(login + "|" + ch) ? 1 : 0)
          + ";tmi-sent-ts=" + System.currentTimeMillis() + ";turbo=0;user-id=" + me.id + ";user-type=" + (isMod(ch, login) && !login.equals(ch) ? "mod" : "");
      for (Client c : rooms.getOrDefault(target, Set.of())) if (c != this) c.send(tags, prefix() + " PRIVMSG " + target + " :" + text);
    }

    void moderate(String ch, String[] w) {
      String target = "#" + ch;
      if (!isMod(ch, login)) { command("msg-id=no_permission", HOST + " NOTICE " + target + " :You don't have permission to perform that action."); return; }
      User owner = usersByLogin.get(ch);
      String room = "room-id=" + (owner == null ? "" : owner.id) + ";tmi-sent-ts=" + System.currentTimeMillis();
      String cmd = w[0].toLowerCase();
      if (cmd.equals("clear")) { everyone(target, room, HOST + " CLEARCHAT " + target); return; }
      User u = w.length > 1 ? usersByLogin.get(w[1].toLowerCase().replace("@", "")) : null;
      if (u == null) { command("msg-id=invalid_user", HOST + " NOTICE " + target + " :Invalid username"); return; }
      if (cmd.equals("unban") || cmd.equals("untimeout")) {
        bans.remove(ch + "|" + u.login);
        command("msg-id=unban_success", HOST + " NOTICE " + target + " :" + u.login + " is no longer banned from this channel.");
        return;
      }
      long secs = 600;
      if (cmd.equals("timeout") && w.length > 2) try { secs = Long.parseLong(w[2]); } catch (NumberFormatException e) { }
      bans.put(ch + "|" + u.login, cmd.equals("ban") ? Long.MAX_VALUE : System.currentTimeMillis() + secs * 1000);
      everyone(target, (cmd.equals("ban") ? "" : "ban-duration=" + secs + ";") + room + ";target-user-id=" + u.id, HOST + " CLEARCHAT " + target + " :" + u.login);
      command("msg-id=" + (cmd.equals("ban") ? "ban_success" : "timeout_success"), HOST + " NOTICE " + target + " :" + u.login
          + (cmd.equals("ban") ? " is now banned from this channel." : " has been timed out for " + secs + " seconds."));
    }

    void whisper(User me, String text) {
      String[] w = text.split(" ", 3);
      if (w.length < 3) return;
      String to = w[1].toLowerCase();
      String tags = "badges=;color=" + me.color + ";display-name=" + me.display + ";emotes=" + emotesTag(w[2], userSets(login))
          + ";message-id=1;thread-id=" + me.id + "_" + (usersByLogin.containsKey(to) ? usersByLogin.get(to).id : "") + ";turbo=0;user-id=" + me.id + ";user-type=";
      rooms.values().stream().flatMap(Set::stream).distinct().filter(c -> to.equals(c.login))
          .forEach(c -> c.command(tags, prefix() + " WHISPER " + to + " :" + w[2]));
    }
  }

  static void everyone(String target, String tags, String line) {
    for (Client c : rooms.getOrDefault(target, Set.of())) c.command(tags, line);
  }

  static boolean isMod(String ch, String login) {
    User u = usersByLogin.get(login);
    return login.equals(ch) || mods.contains(ch + "|" + login) || (u != null && !u.type.equals("user"));
  }

  static String badges(String ch, String login) {
    List<String> b = new ArrayList<>();
    User u = usersByLogin.get(login);
    if (login.equals(ch)) b.add("broadcaster/1");
    else if (mods.contains(ch + "|" + login)) b.add("moderator/1");
    if (u != null && !u.type.equals("user")) b.add(u.type + "/1");
    if (vips.contains(ch + "|" + login)) b.add("vip/1");
    Integer months = subs.get(login + "|" + ch);
    if (months != null) b.add("subscriber/" + (months >= 12 ? 12 : months >= 6 ? 6 : months >= 3 ? 3 : 0));
    if (u != null && u.btype.equals("partner")) b.add("partner/1");
    return String.join(",", b);
  }

  // "emotes" tag: id:start-end,start-end/id2:..., positions counted in code points
  static String emotesTag(String text, List<String> sets) {
    Map<String, List<String>> found = new LinkedHashMap<>();
    int[] cps = text.codePoints().toArray();
    int start = 0;
    for (int i = 0; i <= cps.length; i++) {
      if (i == cps.length || cps[i] == ' ') {
        String word = new String(cps, start, i - start);
        int s = start, e = i - 1;
        emotes.stream().filter(em -> em.code.equals(word) && sets.contains(em.set)).findFirst()
            .ifPresent(em -> found.computeIfAbsent(em.id, k -> new ArrayList<>()).add(s + "-" + e));
        start = i + 1;
      }
    }
    StringJoiner j = new StringJoiner("/");
    found.forEach((id, pos) -> j.add(id + ":" + String.join(",", pos)));
    return j.toString();
  }
}
