package app.chat.ui;
import android.content.ComponentCallbacks2;
import android.content.ServiceConnection;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import app.adapter.ChannelPagerAdapter;
import app.chat.emoticon.AppSettings;
import app.chat.emoticon.ChatBuffer;
import app.chat.data.Emoticon;
import app.chat.irc.IrcService;
import app.ui.theme.SpaceTokenizer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import concurrency.AppExecutors;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.telnovik.gson.Chatters;
import org.telnovik.view.custom.CustomMultiAutoCompleteTextView;

public class ChatFragment extends Fragment implements ServiceConnection, ComponentCallbacks2 {

    public final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public View rootView;

    public TextView titleView;

    public ViewPager viewPager;
    public ChannelPagerAdapter pagerAdapter;

    public final String clientId;

    public IrcService chatService;

    public CustomMultiAutoCompleteTextView chatInput;

    public boolean autoCompleteReady;

    public void updateAutoComplete(ChatBuffer buffer) {
        // When auto-complete is switched off nothing runs, and whatever suggestion adapter the
        // input already has stays in place.
        if (AppSettings.getInstance(getActivity()).isAutoComplete()) {
            try {
                if (chatInput == null && rootView != null) {
                    chatInput = rootView.findViewById(org.telnovik.R.id.input);
                    chatInput.setChatFragment(this);
                }
                // The list is built off the main thread because it copies every emote map and
                // chatter list; only the final adapter swap goes back to the main thread.
                AppExecutors.background().execute(new Runnable() {
                    @Override
                    public void run() {
                        List<String> list = new ArrayList<>();

                        if (buffer != null) {
                            if (AppSettings.getInstance(getActivity()).isAutoCompleteEmotes()) {
                                // ConcurrentHashMap rejects null keys and values. Such an entry
                                // throws, the catch swallows it, and any maps not yet merged are
                                // left out. Duplicate names across the maps collapse to one key.
                                Map<String, String> map = new ConcurrentHashMap<>();
                                try {
                                    if (buffer.highlightMap != null && buffer.highlightMap.size() > 0) {
                                        map.putAll(buffer.highlightMap);
                                    }
                                    if (buffer.mutedMap != null && buffer.mutedMap.size() > 0) {
                                        map.putAll(buffer.mutedMap);
                                    }
                                    if (buffer.emoteMap != null && buffer.emoteMap.size() > 0) {
                                        map.putAll(buffer.emoteMap);
                                    }
                                } catch (Exception ignored) {
                                }
                                // Only the keys become suggestions, and their order is not defined
                                // by the map.
                                List<String> l = new ArrayList<>(map.keySet());
                                list.addAll(l);
                            }

                            Chatters chatters = buffer.chatters;
                            // A chatter count of zero skips every name, even if the role lists
                            // hold entries.
                            if (chatters != null && chatters.chatterCount > 0L) {
                                try {
                                    // Chatter names are suggested as @mentions when enabled
                                    if (AppSettings.getInstance(getMainActivity(ChatFragment.this)).isAutoCompleteAt()) {
                                        // Suggestions follow this group order: admins, global
                                        // mods, moderators, staff, viewers.
                                        if (buffer.chatters.chatters.admins != null && buffer.chatters.chatters.admins.size() > 0) {
                                            for (int i = 0; i < buffer.chatters.chatters.admins.size(); i++) {
                                                list.add("@" + buffer.chatters.chatters.admins.get(i));
                                            }
                                        }
                                        if (buffer.chatters.chatters.globalMods != null && buffer.chatters.chatters.globalMods.size() > 0) {
                                            for (int i = 0; i < buffer.chatters.chatters.globalMods.size(); i++) {
                                                list.add("@" + buffer.chatters.chatters.globalMods.get(i));
                                            }
                                        }
                                        if (buffer.chatters.chatters.moderators != null && buffer.chatters.chatters.moderators.size() > 0) {
                                            for (int i = 0; i < buffer.chatters.chatters.moderators.size(); i++) {
                                                list.add("@" + buffer.chatters.chatters.moderators.get(i));
                                            }
                                        }
                                        if (buffer.chatters.chatters.staff != null && buffer.chatters.chatters.staff.size() > 0) {
                                            for (int i = 0; i < buffer.chatters.chatters.staff.size(); i++) {
                                                list.add("@" + buffer.chatters.chatters.staff.get(i));
                                            }
                                        }
                                        if (buffer.chatters.chatters.viewers != null && buffer.chatters.chatters.viewers.size() > 0) {
                                            for (int i = 0; i < buffer.chatters.chatters.viewers.size(); i++) {
                                                list.add("@" + buffer.chatters.chatters.viewers.get(i));
                                            }
                                        }
                                    } else {
                                        // A null role list makes addAll throw. The catch keeps the
                                        // names already added but drops the groups after it.
                                        list.addAll(buffer.chatters.chatters.admins);
                                        list.addAll(buffer.chatters.chatters.globalMods);
                                        list.addAll(buffer.chatters.chatters.moderators);
                                        list.addAll(buffer.chatters.chatters.staff);
                                        list.addAll(buffer.chatters.chatters.viewers);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }

                        try {
                            // Commands are added even when the buffer is null, so they are always
                            // offered.
                            Collections.addAll(list, getChatCommands(ChatFragment.this));

                            // The adapter is never given an empty list; a single blank entry
                            // stands in when nothing was gathered.
                            if (list.size() == 0) {
                                list.add("");
                            }

                            // Views and adapters may only be touched on the main thread, so the
                            // finished list is posted there.
                            AppExecutors.mainThread().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The fragment may have lost its activity while the list
                                        // was being built; in that case the update is dropped.
                                        if (getMainActivity(ChatFragment.this) != null) {
                                            // A new adapter replaces the old one on each call, so
                                            // earlier suggestions are not merged in.
                                            setSuggestionAdapter(ChatFragment.this, new ArrayAdapter<>(getMainActivity(ChatFragment.this), android.R.layout.simple_list_item_1, list));
                                            getInputField(ChatFragment.this).setTokenizer(new SpaceTokenizer());
                                            getInputField(ChatFragment.this).setAdapter(getSuggestionAdapter(ChatFragment.this));
                                            // Suggestions appear only after two characters of a
                                            // space-separated token are typed.
                                            getInputField(ChatFragment.this).setThreshold(2);
                                            getSuggestionAdapter(ChatFragment.this).notifyDataSetChanged();
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                        } catch (Exception ignored) {
                        }
                    }
                });
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Posts to the main thread, so callers may run on any thread.
     */
    public void updateEmotes(List<Emoticon> emotes) {
        AppExecutors.mainThread().execute(new Runnable() {
            @Override
            public void run() {
                if (getBadgeAdapter(ChatFragment.this) != null) {
                    getBadgeAdapter(ChatFragment.this).setEmotes(emotes);
                }
                // Invalidating and forcing a layout makes the grid redraw and re-measure for the
                // new emote set.
                getEmoteGridView(ChatFragment.this).invalidate();
                getEmoteGridView(ChatFragment.this).forceLayout();

                getLoadingLayout(ChatFragment.this).setVisibility(View.GONE);
            }
        });
    }
}
