package app.chat.ui;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;

import app.net.api.HttpRequests;
import app.chat.emoticon.AppSettings;
import app.chat.emoticon.AuthData;
import app.chat.emoticon.ChatBuffer;
import app.ui.theme.ChannelKeys;

import c.e.a.d_2;
import c.e.a.s.b_2;
import c.e.a.w.h_2;

import com.google.gson.stream.JsonReader;

import i.f_2;

import j.l0;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import l.a.a.a.c0;

import org.json.JSONException;
import org.json.JSONObject;
import org.telnovik.R;
import org.telnovik.gson.UserID;

public class ChatFragment extends Fragment {

    /**
     * First step of a two-request chain: reads "token" and "sig" from the response, then sends a
     * second request for the same channel. Any parse or send error is swallowed, so the chain just
     * stops.
     */
    public static class SigTokenCallback implements HttpRequests.ResponseCallback {
        private final ChatFragment chatFragment;
        private final String channel;

        public SigTokenCallback(ChatFragment chatFragment, String channel) {
            this.chatFragment = chatFragment;
            this.channel = channel;
        }

        @Override
        public void onResponse(l0 resp) {
            try {
                // getString throws JSONException when "token" or "sig" is missing, which skips the
                // second request; the response is still closed below.
                JSONObject json = new JSONObject(resp.P().V());
                String token = json.getString("token");
                String sig = json.getString("sig");
                // Only the token is URL-encoded as UTF-8; sig is passed on exactly as received.
                String encodedToken = URLEncoder.encode(token, "utf-8");
                HttpRequests.sendFormattedThree(channel, encodedToken, sig, new SigTokenCallback.TokenResponseCallback(this), ChatFragment.getMainActivity(this.chatFragment));
            } catch (Exception e) {
            }
            // Runs after the try, so the response is closed whether or not parsing succeeded.
            resp.close();
        }

        @Override
        public void onFailure(IOException e) {
        }

        /**
         * Second step: success loads the channel, and failure starts the hosted-channel check
         * again for the same channel.
         */
        public static class TokenResponseCallback implements HttpRequests.ResponseCallback {
            private final SigTokenCallback sigCallback;

            public TokenResponseCallback(SigTokenCallback sigTokenCallback) {
                sigCallback = sigTokenCallback;
            }

            @Override
            public void onResponse(l0 response) {
                // The false flag is passed unchanged on every success.
                sigCallback.chatFragment.loadChannel(sigCallback.channel, false);
                response.close();
            }

            @Override
            public void onFailure(IOException e) {
                // A network failure doesn't retry this request directly. It schedules
                // checkHostedChannel, which restarts the check for the stored channel.
                f_2.b().execute(new RetryRunnable(this));
            }

            public static class RetryRunnable implements Runnable {
                private final TokenResponseCallback tokenCallback;

                public RetryRunnable(TokenResponseCallback tokenResponseCallback) {
                    tokenCallback = tokenResponseCallback;
                }

                @Override
                public void run() {
                    tokenCallback.sigCallback.chatFragment.checkHostedChannel(tokenCallback.sigCallback.channel);
                }
            }
        }
    }

    /**
     * Chain of user-id lookup, emote list parse, then buffer update. Failures in the first two
     * steps are swallowed and leave the buffer unchanged.
     */
    public static class UserIdCallback implements HttpRequests.ResponseCallback {
        private final ChatFragment chatFragment;
        private final ChatBuffer chatBuffer;

        public UserIdCallback(ChatFragment chatFragment, ChatBuffer chatBuffer) {
            this.chatFragment = chatFragment;
            this.chatBuffer = chatBuffer;
        }

        @Override
        public void onResponse(l0 response) {
            try {
                InputStream in = response.P().P();
                // Only the first user is used. An empty users list throws and is caught, so no
                // further request is made.
                String uid = ChatFragment.getGson(this.chatFragment).fromJson(new InputStreamReader(in, "UTF-8"), UserID.class).users.get(0).id;
                in.close();
                if (uid != null) {
                    // The stored token from AppSettings goes with the user id; a null id sends
                    // nothing.
                    HttpRequests.sendTaggedAlt(uid, AppSettings.getInstance(ChatFragment.getMainActivity(this.chatFragment)).getToken(), new ParseChatCallback(this), ChatFragment.getMainActivity(this.chatFragment));
                }
            } catch (Exception e) { }
            response.close();
        }

        @Override
        public void onFailure(IOException e) { }

        public static class ParseChatCallback implements HttpRequests.ResponseCallback {
            private final UserIdCallback userCallback;

            public ParseChatCallback(UserIdCallback userIdCallback) {
                userCallback = userIdCallback;
            }

            @Override
            public void onResponse(l0 httpResponse) {
                try {
                    ArrayList<AuthData> emoteList = new ArrayList<>();
                    Map<String, String> emoteMap = new ConcurrentHashMap();
                    ArrayList<AuthData> specialEmoteList = new ArrayList<>();
                    Map<String, String> specialEmoteMap = new ConcurrentHashMap();
                    InputStream inputStream = httpResponse.P().P();
                    JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                    // Lenient mode lets the reader accept slightly malformed JSON instead of
                    // throwing at the first deviation.
                    reader.setLenient(true);
                    // Expected shape: an outer object whose first value is an object mapping each
                    // emote-set name to an array of two-field objects. The outer field name is
                    // skipped unread.
                    reader.beginObject();
                    reader.nextName();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String emote = reader.nextName();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            reader.beginObject();
                            // Fields are read by position, not by name: the first value is the
                            // user id, the second the data. Reordering them, or adding a third
                            // field, breaks endObject and drops the whole parse.
                            reader.nextName();
                            String userId = reader.nextString();
                            reader.nextName();
                            String data = String.valueOf(reader.nextString());
                            // Entries matching the special-character pattern are kept apart
                            if (ChatFragment.getSpecialCharPattern(userCallback.chatFragment).matcher(data).find()) {
                                // Rewrites the escaped entity text into a backslash-escaped
                                // bracket, for example "\&lt\;3" becomes "\<3". It only applies to
                                // entries that matched the special pattern.
                                if (data.contains("\\&lt\\;")) {
                                    data = data.replace("\\&lt\\;", "\\<");
                                }
                                if (data.contains("\\&gt\\;")) {
                                    data = data.replace("\\&gt\\;", "\\>");
                                }
                                // Special entries get "0" in place of their emote-set name.
                                specialEmoteList.add(new AuthData(userId, data, "0"));
                                // Maps are keyed by data, so a repeated data string keeps only the
                                // last user id, while the lists keep every occurrence.
                                specialEmoteMap.put(data, userId);
                            } else {
                                emoteList.add(new AuthData(userId, data, emote));
                                emoteMap.put(data, userId);
                            }
                            reader.endObject();
                        }
                        reader.endArray();
                    }
                    reader.endObject();
                    reader.endObject();
                    reader.close();
                    inputStream.close();
                    // With more than 14 special entries, drop those found in the badge ids
                    if (specialEmoteList.size() > 14) {
                        // Removal goes through the iterator so the ArrayList doesn't throw
                        // ConcurrentModificationException mid-loop.
                        Iterator<AuthData> iterator = specialEmoteList.iterator();
                        while (iterator.hasNext()) {
                            AuthData authData = iterator.next();
                            if (c0.e(authData.userId, ChatFragment.getBadgeIds(this.userCallback.chatFragment)) != -1) {
                                iterator.remove();
                                // Removing from a ConcurrentHashMap while iterating its entry set
                                // is allowed and doesn't throw. Keys are compared to the entry's
                                // userId ignoring case.
                                for (Map.Entry<String, String> entry : specialEmoteMap.entrySet()) {
                                    if (entry.getKey().equalsIgnoreCase(authData.userId)) {
                                        specialEmoteMap.remove(entry.getKey());
                                    }
                                }
                            }
                        }
                    }
                    // The regular list is handed on in reverse parse order, so the last entry read
                    // comes first.
                    Collections.reverse(emoteList);
                    // All four collections are fully built before being handed off, so the buffer
                    // never sees a partly parsed set.
                    f_2.b().execute(new ApplyChatRunnable(this, specialEmoteMap, emoteMap, emoteList, specialEmoteList));
                    httpResponse.close();
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(IOException e) { }

            public static class ApplyChatRunnable implements Runnable {
                private final ParseChatCallback parseCallback;
                private final Map<String, String> specialEmoteMap, emoteMap;
                private final ArrayList<AuthData> emoteList, specialEmoteList;

                public ApplyChatRunnable(ParseChatCallback parseChatCallback, Map<String, String> specialMap, Map<String, String> regularMap, ArrayList<AuthData> regularList, ArrayList<AuthData> specialList) {
                    parseCallback = parseChatCallback;
                    specialEmoteMap = specialMap;
                    emoteMap = regularMap;
                    emoteList = regularList;
                    specialEmoteList = specialList;
                }

                @Override
                public void run() {
                    // The four fields are replaced before initChatList, so the list is built from
                    // the new data. The special map and list go into userColors and pendingUsers.
                    ChatBuffer buffer = parseCallback.userCallback.chatBuffer;
                    buffer.userColors = specialEmoteMap;
                    buffer.emoteMap = emoteMap;
                    buffer.users = emoteList;
                    buffer.pendingUsers = specialEmoteList;
                    buffer.logging = true;
                    ChatFragment.initChatList(parseCallback.userCallback.chatFragment);
                }
            }
        }
    }

    /**
     * Toggles the player's volume and swaps the button icon. The work runs through f_2 rather than
     * inside onClick.
     */
    public static class VolumeClickListener implements View.OnClickListener {
        private final ChatFragment chatFragment;
        private final ImageButton volumeButton;

        public VolumeClickListener(ChatFragment chatFragment, ImageButton imageButton) {
            this.chatFragment = chatFragment;
            volumeButton = imageButton;
        }

        @Override
        public void onClick(View view) {
            f_2.b().execute(new ToggleVolumeRunnable(this));
        }

        public static class ToggleVolumeRunnable implements Runnable {
            private final VolumeClickListener volumeListener;

            public ToggleVolumeRunnable(VolumeClickListener volumeClickListener) {
                volumeListener = volumeClickListener;
            }

            @Override
            public void run() {
                VolumeClickListener listenerVolInfo = volumeListener;
                // Any volume above 0 counts as unmuted and is set to 0. With no player, nothing
                // changes, not even the icon.
                if (ChatFragment.getPlayer(listenerVolInfo.chatFragment) != null && ChatFragment.getPlayer(volumeListener.chatFragment).getVolume() > 0.0f) {
                    ChatFragment.getPlayer(volumeListener.chatFragment).setVolume(0.0f);
                    // The icon shows the state a tap will switch to: muted shows the high-volume
                    // icon.
                    volumeListener.volumeButton.setImageDrawable(volumeListener.chatFragment.getActivity().getResources().getDrawable(R.drawable.ic_volume_high_white_36dp));
                } else if (ChatFragment.getPlayer(volumeListener.chatFragment) != null) {
                    ChatFragment.getPlayer(volumeListener.chatFragment).setVolume(100.0f);
                    volumeListener.volumeButton.setImageDrawable(volumeListener.chatFragment.getActivity().getResources().getDrawable(R.drawable.ic_volume_off_white_36dp));
                }
            }
        }
    }

    /**
     * Chain of user lookup, stream info, then UI update. Any failure in the first step turns off
     * the fullscreen state.
     */
    public static class ChannelInfoCallback implements HttpRequests.ResponseCallback {
        private final ChatFragment chatFragment;
        private final boolean hosting;

        public ChannelInfoCallback(ChatFragment chatFragment, boolean hosting) {
            this.chatFragment = chatFragment;
            this.hosting = hosting;
        }

        @Override
        public void onResponse(l0 resp) {
            try {
                // Uses the "_id" of the first entry in "users". An empty array throws
                // JSONException and lands in the catch.
                String id = new JSONObject(resp.P().V()).getJSONArray("users").getJSONObject(0).getString("_id");
                if (id != null) {
                    HttpRequests.sendReplacedSpaces(id, new StreamInfoCallback(this), ChatFragment.getMainActivity(this.chatFragment));
                }
                resp.close();
            } catch (Exception e) {
                ChatFragment.setFullscreen2(chatFragment, false);
            }
            resp.close();
        }

        @Override
        public void onFailure(IOException e) {
            ChatFragment.setFullscreen2(chatFragment, false);
        }

        public static class StreamInfoCallback implements HttpRequests.ResponseCallback {
            private final ChannelInfoCallback channelCallback;

            public StreamInfoCallback(ChannelInfoCallback channelInfoCallback) {
                channelCallback = channelInfoCallback;
            }

            @Override
            public void onResponse(l0 response) {
                try {
                    // getJSONObject throws when "stream" is absent or JSON null. The exception is
                    // swallowed and no UI update is scheduled.
                    JSONObject stream = new JSONObject(response.P().V()).getJSONObject("stream");
                    JSONObject channel = stream.getJSONObject("channel");
                    f_2.b().execute(new UpdateStreamInfoRunnable(this, channel, stream));
                } catch (Exception e) { }
                response.close();
            }

            @Override
            public void onFailure(IOException e) {
                // Only a network failure clears the panel. A parse failure above leaves the UI as
                // it was.
                f_2.b().execute(new ClearStreamInfoRunnable(this));
            }

            public static class UpdateStreamInfoRunnable implements Runnable {
                private final JSONObject channel, stream;
                private final StreamInfoCallback streamCallback;

                public UpdateStreamInfoRunnable(StreamInfoCallback streamInfoCallback, JSONObject channelJson, JSONObject streamJson) {
                    streamCallback = streamInfoCallback;
                    channel = channelJson;
                    stream = streamJson;
                }

                @Override
                public void run() {
                    // Autoplay happens only when not hosting, a current channel exists and auto
                    // video is enabled.
                    if (!streamCallback.channelCallback.hosting) {
                        ChatBuffer buffer = streamCallback.channelCallback.chatFragment.getCurrentChannel();
                        if (buffer != null &&
                                AppSettings.getInstance(ChatFragment.getMainActivity(streamCallback.channelCallback.chatFragment)).isAutoVideo()) {
                            // While refreshing, the pending input is played instead, with every
                            // "#" removed: "#name" becomes "name".
                            if (!ChatFragment.isRefreshing(streamCallback.channelCallback.chatFragment)) {
                                if (buffer.getEncodedChannel() != null) {
                                    streamCallback.channelCallback.chatFragment.playVideo(true, buffer.getEncodedChannel(), null, null, null, null, null);
                                }
                            } else if (ChatFragment.getPendingInput(streamCallback.channelCallback.chatFragment) != null) {
                                ChatFragment fragment = streamCallback.channelCallback.chatFragment;
                                fragment.playVideo(true, ChatFragment.getPendingInput(fragment).replace("#", ""), null, null, null, null, null);
                            }
                            // 8 is View.GONE; the panel is hidden whenever autoplay was
                            // considered.
                            ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).setVisibility(8);
                        }
                    }
                    try {
                        // A missing key makes getString throw, which skips everything after it in
                        // this try, including the fullscreen reset at the end.
                        if (channel.getString("status") != null) {
                            if (!streamCallback.channelCallback.hosting) {
                                ChatFragment.getTimerText(streamCallback.channelCallback.chatFragment).setText(String.format(ChatFragment.getMainActivity(streamCallback.channelCallback.chatFragment).getResources().getString(R.string.live), channel.getString("status")));
                                ChatFragment.getStatusLabel(streamCallback.channelCallback.chatFragment).setVisibility(8);
                            } else if (channel.getString("name") != null) {
                                ChatFragment.getTimerText(streamCallback.channelCallback.chatFragment).setText(String.format(ChatFragment.getMainActivity(streamCallback.channelCallback.chatFragment).getResources().getString(R.string.hosting), channel.getString("status")));
                                ChatFragment.getStatusLabel(streamCallback.channelCallback.chatFragment).setVisibility(View.VISIBLE);
                                ChatFragment.getStatusLabel(streamCallback.channelCallback.chatFragment).setOnClickListener(new ChannelNameClickListener(this));
                            } else if (ChatFragment.getPendingInput(streamCallback.channelCallback.chatFragment) != null) {
                                ChatFragment.getTimerText(streamCallback.channelCallback.chatFragment).setText(String.format(ChatFragment.getMainActivity(streamCallback.channelCallback.chatFragment).getResources().getString(R.string.live), ChatFragment.getPendingInput(streamCallback.channelCallback.chatFragment)));
                                ChatFragment.getStatusLabel(streamCallback.channelCallback.chatFragment).setVisibility(View.VISIBLE);
                                ChatFragment.getStatusLabel(streamCallback.channelCallback.chatFragment).setOnClickListener(new GameNameClickListener(this));
                            }
                            ChatFragment.getTimerText(streamCallback.channelCallback.chatFragment).setSelected(true);
                        }
                        if (stream.getString("game") != null && stream.getString("viewers") != null) {
                            ChatFragment.getSubtitleText(streamCallback.channelCallback.chatFragment).setText(String.format(ChatFragment.getMainActivity(streamCallback.channelCallback.chatFragment).getResources().getString(R.string.playing), stream.getString("game")));
                            ChatFragment.getMoreText(streamCallback.channelCallback.chatFragment).setText(String.format(ChatFragment.getMainActivity(streamCallback.channelCallback.chatFragment).getResources().getString(R.string.viewing), stream.getString("viewers")));
                        }
                        // Logo errors are caught locally so a failed image load can't stop the
                        // panel update below.
                        if (channel.getString("logo") != null && ChatFragment.getMainActivity(streamCallback.channelCallback.chatFragment) != null) {
                            try {
                                // The logo URL is rewritten from https to http before loading.
                                d_2.a(ChatFragment.getMainActivity(streamCallback.channelCallback.chatFragment)).a(channel.getString("logo").replace("https://", "http://")).a(new h_2().a(b_2.PREFER_RGB_565)).a(h_2.Y()).a(h_2.e(true)).a(ChatFragment.getChatToggleIcon(streamCallback.channelCallback.chatFragment));
                            } catch (Exception e) { }
                        }
                        ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).setBackgroundColor(AppSettings.getInstance(ChatFragment.getMainActivity(streamCallback.channelCallback.chatFragment)).getThemeColor());
                        // Panel rules: with no current channel the panel is hidden. A different
                        // channel name shows it only when hosting, otherwise hides it. A matching
                        // name shows it and sets hidden to true.
                        if (channel.getString("name") == null || streamCallback.channelCallback.chatFragment.getCurrentChannel() == null) {
                            ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).setVisibility(8);
                            if (streamCallback.channelCallback.chatFragment.getCurrentChannel() != null) {
                                streamCallback.channelCallback.chatFragment.getCurrentChannel().hidden = false;
                            }
                        } else if (streamCallback.channelCallback.chatFragment.getCurrentChannel().getEncodedChannel() == null || !channel.getString("name").equalsIgnoreCase(streamCallback.channelCallback.chatFragment.getCurrentChannel().getEncodedChannel())) {
                            if (streamCallback.channelCallback.hosting) {
                                // The panel isn't shown or animated while chat is open, but hidden
                                // is still updated.
                                if (!ChatFragment.isChatOpen(streamCallback.channelCallback.chatFragment)) {
                                    ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).setVisibility(View.VISIBLE);
                                    // Slides the panel down from one panel-height above over 250
                                    // ms. The height is read now, so a panel that has not been
                                    // laid out yet has height 0 and appears without sliding.
                                    TranslateAnimation rAnim = new TranslateAnimation(0.0f, 0.0f, (float) (-ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).getHeight()), 0.0f);
                                    rAnim.setDuration(250);
                                    ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).startAnimation(rAnim);
                                }
                                streamCallback.channelCallback.chatFragment.getCurrentChannel().hidden = false;
                            } else {
                                ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).setVisibility(8);
                                streamCallback.channelCallback.chatFragment.getCurrentChannel().hidden = false;
                            }
                        } else {
                            if (!ChatFragment.isChatOpen(streamCallback.channelCallback.chatFragment)) {
                                ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).setVisibility(View.VISIBLE);
                                TranslateAnimation rAnim = new TranslateAnimation(0.0f, 0.0f, (float) (-ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).getHeight()), 0.0f);
                                rAnim.setDuration(250);
                                ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).startAnimation(rAnim);
                            }
                            // This is the only branch that sets hidden to true.
                            streamCallback.channelCallback.chatFragment.getCurrentChannel().hidden = true;
                        }
                        // Reached only if no JSONException was thrown above.
                        ChatFragment.setFullscreen2(streamCallback.channelCallback.chatFragment, false);
                    } catch (JSONException e) { }
                }

                public static class ChannelNameClickListener implements View.OnClickListener {
                    private final UpdateStreamInfoRunnable updateRunnable;

                    public ChannelNameClickListener(UpdateStreamInfoRunnable updateStreamInfoRunnable) {
                        updateRunnable = updateStreamInfoRunnable;
                    }

                    @Override
                    public void onClick(View view) {
                        try {
                            if (ChatFragment.getMainActivity(updateRunnable.streamCallback.channelCallback.chatFragment) != null) {
                                // The name is shown through displayName, and the channel key is
                                // built from its lower-cased form.
                                ChatFragment.getStreamManager(updateRunnable.streamCallback.channelCallback.chatFragment).showChannelTitle(ChannelKeys.displayName(updateRunnable.channel.getString("name")));
                                ChatFragment.getStreamManager(updateRunnable.streamCallback.channelCallback.chatFragment).openChannel(ChannelKeys.channelKey(updateRunnable.channel.getString("name").toLowerCase()), false);
                            }
                        } catch (JSONException e) { }
                    }
                }

                public static class GameNameClickListener implements View.OnClickListener {
                    private final UpdateStreamInfoRunnable updateRunnable;

                    public GameNameClickListener(UpdateStreamInfoRunnable updateStreamInfoRunnable) {
                        updateRunnable = updateStreamInfoRunnable;
                    }

                    @Override
                    public void onClick(View view) {
                        if (ChatFragment.getMainActivity(updateRunnable.streamCallback.channelCallback.chatFragment) != null) {
                            // Reads the pending input at click time, not when the listener was
                            // set.
                            ChatFragment.getStreamManager(updateRunnable.streamCallback.channelCallback.chatFragment).showChannelTitle(ChannelKeys.displayName(ChatFragment.getPendingInput(updateRunnable.streamCallback.channelCallback.chatFragment)));
                            ChatFragment.getStreamManager(updateRunnable.streamCallback.channelCallback.chatFragment).openChannel(ChannelKeys.channelKey(ChatFragment.getPendingInput(updateRunnable.streamCallback.channelCallback.chatFragment).toLowerCase()), false);
                        }
                    }
                }
            }

            public static class ClearStreamInfoRunnable implements Runnable {
                private final StreamInfoCallback streamCallback;

                public ClearStreamInfoRunnable(StreamInfoCallback streamInfoCallback) {
                    streamCallback = streamInfoCallback;
                }

                @Override
                public void run() {
                    // On network failure the panel is hidden, hidden is cleared and fullscreen is
                    // turned off, all at once.
                    ChatFragment.getEmotePanel(streamCallback.channelCallback.chatFragment).setVisibility(8);
                    streamCallback.channelCallback.chatFragment.getCurrentChannel().hidden = false;
                    ChatFragment.setFullscreen2(streamCallback.channelCallback.chatFragment, false);
                }
            }
        }
    }

}
