package app.chat.ui;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.ServiceConnection;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import j.l0;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import l.a.a.a.c0;
import app.adapter.ChannelPagerAdapter;
import app.adapter.EmoteGridAdapter;
import app.adapter.EmoteSuggestionAdapter;
import app.adapter.EmoticonGridAdapter;
import app.chat.IrcBinder;
import app.chat.emoticon.AppSettings;
import app.chat.emoticon.AuthData;
import app.chat.emoticon.ChatBuffer;
import app.net.api.HttpRequests;
import app.net.api.HttpRequests.ResponseCallback;
import app.scroll.FragmentListener;
import app.ui.theme.DisplayUtils;
import app.ui.theme.NetworkUtils;
import i.f_2;
import org.telnovik.gson.UserID;
import org.telnovik.view.activity.MainActivity;
import org.telnovik.view.custom.CustomMultiAutoCompleteTextView;
import org.telnovik.view.custom.FixedGridLayoutManagerEmote;

/**
 * Chat screen fragment. It holds the channel pages, the emote grid and the chat input, and loads a
 * user's emotes into a ChatBuffer.
 */
public class ChatFragment extends Fragment implements ServiceConnection, ComponentCallbacks2 {

    // Reference to main activity
    public MainActivity activity;

    // Fragment callback/listener
    public FragmentListener callback;

    // Channel pages
    public ViewPager viewPager;
    public ChannelPagerAdapter pagerAdapter;

    // Gson instance for reuse
    public final Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation().create();

    // IRC service
    public IrcBinder chatService;

    // Recycler View
    public RecyclerView chatList;
    /**
     * Created lazily on the first loadEmotes call that finds emotes loaded, then reused.
     */
    public EmoticonGridAdapter adapterHolder;
    public FixedGridLayoutManagerEmote emoteLayoutManager;

    // Loading variables
    public RelativeLayout loadingLayout;
    // Emote loader
    public EmoteSuggestionAdapter chatLoader;

    // Bottom bar
    public LinearLayout bottomBar;

    // Chat input
    public CustomMultiAutoCompleteTextView chatInput;

    /**
     * When true, deliverMessages does nothing.
     */
    public boolean chatVisible;

    public TextView titleView;
    public LinearLayout dividerLayout;

    // Media frame layout
    public ViewGroup playerContainer;
    /**
     * Chooses which condition deliverMessages checks before draining a channel's buffer.
     */
    public boolean fullscreen;

    // Emote grid view adapter
    public EmoteGridAdapter badgeAdapter;

    // Ids of emotes dropped from the symbol emote list
    public final String[] badgeIds = new String[]{"7", "5", "1", "2","12","13", "9", "11",
            "14", "3", "8", "4","10","6"};

    //pattern for symbols
    public final Pattern specialCharPattern = Pattern.compile("[$&+,:;=?@#|]");

    // Chat commands
    public final String[] commands = new String[]{"/help", "/color", "/timeout", "/ban", "/unban",
            "/slow", "/slowoff", "/subscribers", "/subscribersoff", "/followers", "/followersoff",
            "/clearAdapters", "/host", "/unhost", "/mod", "/unmod", "/me", "/ignore", "/unignore"
    };

    // Text emoticons
    public final String[] emoticons = new String[]{":(", ":)", ":/", "B)", "O_o", "<3", "R)", ":>",
            ":7", ";P", ":O", ":|", ":s", ":D", ">(", ";)", "#/", "<]", ":P"};

    public final String channelName3;

    public boolean chatVisibleFlag;

    public final String token2;

    // channel title
    public String title;

    /**
     * Sets up the emote grid for the channel, or loads the user's emotes first
     *
     * @param channel channel buffer
     */
    public void loadEmotes(final ChatBuffer channel) {
        // Emotes already loaded
        if (channel.logging) {
            try {
                if (loadingLayout!=null) {
                    // Show loading
                    loadingLayout.setVisibility(View.VISIBLE);
                }
                // Set the adapterHolder of channelHolder to the emote view adapterHolder
                if (adapterHolder == null) {
                    adapterHolder = new EmoticonGridAdapter(activity, channel.users, channel.pendingUsers, chatInput, emoticons, chatLoader);
                    adapterHolder.setFiltering(false);
                }

                // Bottom padding of 5dp in pixels, truncated. For example, density 2.625 gives
                // 13.125, which becomes 13 px.
                int pad = (int) (5 * (activity.getResources().getDisplayMetrics().density));

                chatList.setHasFixedSize(true);
                chatList.setItemViewCacheSize(100);
                chatList.setPadding(0, 0, 0, pad);

                int size;
                // Emote sizes of 18 or below use a fixed 18dp base times 2.5, and larger sizes use
                // their own dp value times 2. If dpToPx(18) returns 36, the cell is 90 px. If a
                // size of 24 gives 48, the cell is 96 px.
                if (AppSettings.getInstance(activity).getEmoteSize() <= 18) {
                    size = (int) (DisplayUtils.dpToPx(activity, 18) * 2.5);
                } else {
                    size = (DisplayUtils.dpToPx(activity, AppSettings.getInstance(activity).getEmoteSize()) * 2);
                }

                int width = activity.getResources().getDisplayMetrics().widthPixels;

                // The layout manager is created once and kept, but its item width is refreshed on
                // every call so a changed emote size takes effect.
                if (emoteLayoutManager == null)
                    emoteLayoutManager = new FixedGridLayoutManagerEmote(activity, size);
                emoteLayoutManager.setItemWidth(size);

                // The layout manager is set, and handed to the adapter, only when the list has
                // none yet. A later call keeps the existing one.
                if (chatList.getLayoutManager() == null) {
                    chatList.setLayoutManager(emoteLayoutManager);

                    adapterHolder.attachLayoutManager(emoteLayoutManager);
                }

                // Set adapter if necessary
                if (chatList.getAdapter() == null) {
                    chatList.setAdapter(adapterHolder);

                    chatLoader.attachAdapter(adapterHolder);
                }

                // Hide loading
                loadingLayout.setVisibility(View.GONE);
                adapterHolder.notifyDataSetChanged();
                chatList.setVisibility(View.VISIBLE);

            } catch (Exception ignored) {

            }
        } else {
            if (activity == null) {return;}
            // When offline nothing is requested and logging stays false, so the fetch happens on a
            // later call.
            if (NetworkUtils.isOnline(activity)) {
            // fetch user id
            HttpRequests.sendFormattedL(AppSettings.getInstance(activity).getUserName(), new ResponseCallback() {

                // This first response resolves the user name to an id. An empty users list throws
                // inside the try, the exception is swallowed, and the response is still closed
                // below.
                @Override
                public void onResponse(l0 response) {
                    InputStream responseStream = null;

                    try {
                        // get content of response
                        responseStream = response.P().P();
                        // get user object from response
                        final UserID user = gson.fromJson(new InputStreamReader(responseStream, "UTF-8"), UserID.class);

                        // get id from user object
                        final String id = user.users.get(0).id;

                        // close stream
                        responseStream.close();

                        // The second request, for the user's emotes, is sent only when an id came
                        // back. It carries the stored token.
                        if (id != null) {
                            HttpRequests.sendTaggedAlt(id, AppSettings.getInstance(getMainActivity(ChatFragment.this)).getToken(), new ResponseCallback() {

                                @Override
                                public void onResponse(l0 response) {
                                    InputStream responseStream = null;
                                    JsonReader jsonReader = null;
                                    try {
                                        // tmp array
                                        final List<AuthData> TMP = new ArrayList<>();
                                        // tmp array
                                        final Map<String, String> TMP2 = new ConcurrentHashMap<>();
                                        // array for special chars
                                        final List<AuthData> symbolTmp = new ArrayList<>();
                                        // map of symbol emote code to id
                                        final Map<String, String> userColor = new ConcurrentHashMap<>();
                                        // get content of response
                                        responseStream = response.P().P();

                                        // json reader
                                        jsonReader = new JsonReader(new InputStreamReader(responseStream, "UTF-8"));
                                        jsonReader.setLenient(true);
                                        // The body is read by position, not by field name. It must
                                        // be an object with one key whose value maps each
                                        // emote-set name to an array of objects. Each object's
                                        // first field is taken as the emote id and its second as
                                        // the code. Reordering those fields swaps id and code.
                                        jsonReader.beginObject();
                                        // Skip the top-level key
                                        jsonReader.nextName();
                                        jsonReader.beginObject();
                                        // one array per emote set
                                        while (jsonReader.hasNext()) {
                                            final String eSet = jsonReader.nextName();

                                            jsonReader.beginArray();
                                            while (jsonReader.hasNext()) {
                                                jsonReader.beginObject();
                                                jsonReader.nextName();
                                                final String emoID = jsonReader.nextString();
                                                jsonReader.nextName();
                                                String emoteString = String.valueOf(jsonReader.nextString());


                                                // A code containing any of $&+,:;=?@#| goes to the
                                                // symbol list with set "0" and into the code-to-id
                                                // map. Any other code goes to the regular list under
                                                // its set name. When a code repeats, the map keeps
                                                // the last id while the list keeps every entry.
                                                if (specialCharPattern.matcher(emoteString).find()){

                                                    // The escaped entity sequences are turned into
                                                    // escaped angle brackets, so the stored code and map
                                                    // key use the bracket form.
                                                    if (emoteString.contains("\\&lt\\;")) {
                                                        emoteString = emoteString.replace("\\&lt\\;", "\\<");
                                                    }
                                                    if (emoteString.contains("\\&gt\\;")) {
                                                        emoteString = emoteString.replace("\\&gt\\;", "\\>");
                                                    }

                                                    symbolTmp.add(new AuthData(emoID, emoteString, "0"));
                                                    userColor.put(emoteString, emoID);
                                                } else {
                                                    // add item to TMP array
                                                    TMP.add(new AuthData(emoID, emoteString, eSet));
                                                    // put emote name to key, value to emote id
                                                    TMP2.put(emoteString, emoID);
                                                }

                                                jsonReader.endObject();
                                            }
                                            jsonReader.endArray();
                                        }
                                        jsonReader.endObject();
                                        jsonReader.endObject();

                                        // close stream
                                        jsonReader.close();
                                        // close stream
                                        responseStream.close();

                                        // Symbol emotes are filtered only when there are more than
                                        // 14 of them, the length of badgeIds. With 14 or fewer,
                                        // every symbol emote is kept.
                                        if (symbolTmp.size() > 14) {
                                            final Iterator<AuthData> iterator = symbolTmp.iterator();
                                            while (iterator.hasNext()) {
                                                final AuthData cValue = iterator.next();

                                                // An entry is dropped whenever c0.e gives anything
                                                // other than -1 for its id against badgeIds. Removal
                                                // goes through the iterator so the loop over
                                                // symbolTmp keeps going.
                                                if (c0.e(cValue.id, badgeIds) != -1) {
                                                    iterator.remove();
                                                    for (Map.Entry<String, String> entry : userColor.entrySet()) {
                                                        if(entry.getKey().equalsIgnoreCase(cValue.id)){
                                                            userColor.remove(entry.getKey());
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // reverse list
                                        Collections.reverse(TMP);
                                        // add array to channel buffer
                                        f_2.b().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                // All collections are assigned before logging turns
                                                // true, so the next loadEmotes call finds the data
                                                // in place and takes the grid branch. users ends up
                                                // as the reversed regular emotes followed by the
                                                // symbol emotes, before sortUsers runs. pendingUsers
                                                // is the same symbolTmp list object.
                                                channel.userColors = userColor;
                                                channel.emoteMap = TMP2;
                                                channel.users = TMP;
                                                channel.users.addAll(symbolTmp);
                                                channel.pendingUsers = symbolTmp;
                                                channel.logging = true;
                                                channel.sortUsers();
                                            }
                                        });
                                        response.close();
                                    } catch (Exception ignored) {
                                    }

                                }

                                // Failures are ignored. logging stays false, so a later call sends
                                // both requests again.
                                @Override
                                public void onFailure(IOException exception) {
                                }
                            }, getMainActivity(ChatFragment.this));
                        }
                    } catch (Exception ignored) {
                    }

                    response.close();
                }

                @Override
                public void onFailure(IOException exception) {
                }
            }, activity);
        }
        }
    }

    public void showEmotes(final List<AuthData> TMP4) {
        f_2.b().execute(new Runnable() {
            @Override
            public void run() {
                // This runs through f_2.b(). The adapter update is skipped when there is no
                // adapter, but the grid refresh and hiding the loading view still run.
                if (getEmoteAdapter(ChatFragment.this) != null) {
                    getEmoteAdapter(ChatFragment.this).setEmotes(TMP4);
                }
                getBadgeGridView(ChatFragment.this).invalidate();
                getBadgeGridView(ChatFragment.this).forceLayout();
                getLoadingLayout(ChatFragment.this).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Requests info for the given channel
     */
    public void requestChannelInfo(final String channel, final boolean stream) {

        // Only while the bottom bar and the player are hidden
       if (bottomBar.getVisibility()==View.GONE && playerContainer.getVisibility()==View.GONE) {

            // The request goes out only while both the bottom bar and the player are gone and the
            // fragment still has its activity.
            if (activity == null) {return;}
            // send channel info request
            HttpRequests.sendFormattedL(channel, new ChannelInfoCallback(ChatFragment.this, stream), activity);


        }
    }

    /**
     * Checks if the user is in a call.
     *
     * @param context application's context
     * @return true if the call state is off hook or ringing
     */
    private boolean isInCall(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as not in a call. Ringing and off-hook both count as
        // in a call.
        return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Sends blocked users to the service
     *
     * @param set set of blocked users
     */
    private void sendBlockedUsers(final HashSet<String> set) {
        // When the service is not bound the set is dropped, not queued.
        if (chatService != null && chatService.getService() != null) {
            chatService.getService().setBlockedUsers(set);
        }
    }

    /**
     * Passes a message to the channel's page, or moves the buffered messages
     * of the shown channel to its adapter
     */
    public synchronized void deliverMessages(final String channelName, final String message) {
        // This returns only when both activity and channelName are null.
        if (activity == null && channelName == null) {return;}
        if (isVisible() && !chatVisible) {
            if (pagerAdapter != null) {
                if (message != null && pagerAdapter.getPageAdapterByName(channelName) != null) {
                    pagerAdapter.getPageAdapterByName(channelName).postMessage(message);
                } else if (viewPager.getCurrentItem() == pagerAdapter.indexOfChannel(channelName)) {
                    if (!fullscreen) {
                        final ChannelPagerAdapter.ChannelPage page = pagerAdapter.getPage(viewPager.getCurrentItem());
                        if (getService() != null && page != null) {
                            final ChatBuffer bufferItem = getService().getChannel(channelName);
                            if (bufferItem != null && page.adapter != null) {
                                // Messages are taken oldest first, so the page receives them in
                                // arrival order, and the buffer is empty afterwards.
                                while (bufferItem.hasMessages()) {
                                    page.adapter.addMessage(bufferItem.pollOldest());
                                }
                            }
                        }
                    } else {
                        // In fullscreen, draining happens only while the player is gone or the
                        // divider is visible.
                        if (playerContainer.getVisibility() == View.GONE || dividerLayout.getVisibility() == View.VISIBLE) {
                            final ChannelPagerAdapter.ChannelPage page = pagerAdapter.getPage(viewPager.getCurrentItem());
                            if (getService() != null && page != null) {
                                final ChatBuffer bufferItem = getService().getChannel(channelName);
                                if (bufferItem != null && page.adapter != null) {
                                    while (bufferItem.hasMessages()) {
                                        page.adapter.addMessage(bufferItem.pollOldest());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This runs the same two requests and parsing as loadEmotes but never touches the grid. It
     * returns early for a null channel, a detached activity or an already loaded channel. Unlike
     * loadEmotes, it makes no online check.
     */
    public void fetchUserEmotes(final ChatBuffer channel, final String eSet) {
        if (channel!=null) {
            // check content
            if (activity != null && !channel.logging) {

                // Guest accounts have no emotes to fetch
                if (AppSettings.getInstance(activity).getUserName().contains("justinfan")) {
                    return;
                }
                // fetch user id
                HttpRequests.sendFormattedL(AppSettings.getInstance(activity).getUserName(), new ResponseCallback() {

                    @Override
                    public void onResponse(l0 response) {
                        InputStream responseStream = null;

                        try {
                            // get content of response
                            responseStream = response.P().P();
                            // get user object from response
                            final UserID user = gson.fromJson(new InputStreamReader(responseStream, "UTF-8"), UserID.class);

                            // get id from user object
                            final String id = user.users.get(0).id;

                            // close stream
                            responseStream.close();

                            if (id != null) {
                                HttpRequests.sendTaggedAlt(id, AppSettings.getInstance(getMainActivity(ChatFragment.this)).getToken(), new ResponseCallback() {

                                    @Override
                                    public void onResponse(l0 response) {
                                        InputStream responseStream = null;
                                        JsonReader jsonReader = null;
                                        try {
                                            // tmp array
                                            final List<AuthData> TMP = new ArrayList<>();
                                            // tmp array
                                            final Map<String, String> TMP2 = new ConcurrentHashMap<>();
                                            // array for special chars
                                            final List<AuthData> symbolTmp = new ArrayList<>();
                                            // map of symbol emote code to id
                                            final Map<String, String> userColor = new ConcurrentHashMap<>();
                                            // get content of response
                                            responseStream = response.P().P();

                                            // json reader
                                            jsonReader = new JsonReader(new InputStreamReader(responseStream, "UTF-8"));
                                            jsonReader.setLenient(true);
                                            jsonReader.beginObject();
                                            // Skip the top-level key
                                            jsonReader.nextName();
                                            jsonReader.beginObject();
                                            // one array per emote set
                                            while (jsonReader.hasNext()) {
                                                final String eSet = jsonReader.nextName();

                                                jsonReader.beginArray();
                                                while (jsonReader.hasNext()) {
                                                    jsonReader.beginObject();
                                                    jsonReader.nextName();
                                                    final String emoID = jsonReader.nextString();
                                                    jsonReader.nextName();
                                                    String emoteString = String.valueOf(jsonReader.nextString());


                                                    if (specialCharPattern.matcher(emoteString).find()){

                                                        if (emoteString.contains("\\&lt\\;")) {
                                                            emoteString = emoteString.replace("\\&lt\\;", "\\<");
                                                        }
                                                        if (emoteString.contains("\\&gt\\;")) {
                                                            emoteString = emoteString.replace("\\&gt\\;", "\\>");
                                                        }

                                                        symbolTmp.add(new AuthData(emoID, emoteString, "0"));
                                                        userColor.put(emoteString, emoID);
                                                    } else {
                                                        // add item to TMP array
                                                        TMP.add(new AuthData(emoID, emoteString, eSet));
                                                        // put emote name to key, value to emote id
                                                        TMP2.put(emoteString, emoID);
                                                    }

                                                    jsonReader.endObject();
                                                }
                                                jsonReader.endArray();
                                            }
                                            jsonReader.endObject();
                                            jsonReader.endObject();

                                            // close stream
                                            jsonReader.close();
                                            // close stream
                                            responseStream.close();

                                            if (symbolTmp.size() > 14) {
                                                final Iterator<AuthData> iterator = symbolTmp.iterator();
                                                while (iterator.hasNext()) {
                                                    final AuthData cValue = iterator.next();

                                                    if (c0.e(cValue.id, badgeIds) != -1) {
                                                        iterator.remove();
                                                        for (Map.Entry<String, String> entry : userColor.entrySet()) {
                                                            if(entry.getKey().equalsIgnoreCase(cValue.id)){
                                                                userColor.remove(entry.getKey());
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // reverse list
                                            Collections.reverse(TMP);
                                            // add array to channel buffer
                                            f_2.b().execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    channel.userColors = userColor;
                                                    channel.emoteMap = TMP2;
                                                    channel.users = TMP;
                                                    channel.users.addAll(symbolTmp);
                                                    channel.pendingUsers = symbolTmp;
                                                    channel.logging = true;
                                                    channel.sortUsers();
                                                }
                                            });
                                            response.close();
                                        } catch (Exception ignored) {
                                        }

                                    }

                                    @Override
                                    public void onFailure(IOException exception) {
                                    }
                                }, getMainActivity(ChatFragment.this));
                            }
                        } catch (Exception ignored) {
                        }

                        response.close();
                    }

                    @Override
                    public void onFailure(IOException exception) {
                    }
                }, activity);

            }
        }
    }
}
