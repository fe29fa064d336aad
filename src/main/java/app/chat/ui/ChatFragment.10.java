package app.chat.ui;
import android.content.ComponentCallbacks2;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

import app.adapter.EmoticonGridAdapter;
import app.adapter.ChannelPagerAdapter;
import app.adapter.EmoteGridAdapter;
import app.chat.emoticon.AppSettings;
import app.chat.emoticon.ChatBuffer;
import app.net.api.HttpRequests;
import app.net.api.HttpRequests.ResponseCallback;
import app.scroll.FragmentListener;
import app.ui.theme.DisplayUtils;
import lib.image.loader.ImageCacheManager;
import concurrent.AppExecutors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telnovik.gson.BitsActions;
import org.telnovik.view.activity.MainActivity;

/**
 * Chat screen fragment. It holds the channel pager, the emoticon and badge adapters, and the
 * per-channel state that joinChannel fills from network lookups.
 */
public class ChatFragment extends Fragment implements ServiceConnection, ComponentCallbacks2 {
    public FragmentListener callback;
    public MainActivity activity;
    public ViewPager viewPager;
    public ChannelPagerAdapter pagerAdapter;
    public ImageView logoView;
    public TextView titleView;

    public EmoteGridAdapter badgeAdapter;
    public EmoticonGridAdapter adapterHolder;
    public final String channelName3, accessToken2; public boolean chatEnabled;
    public boolean isMuted;
    public String channelTitle;
    public View.OnKeyListener keyListener; public final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    public final String[] badgeIds = new String[]{"7", "5", "1", "2", "12", "13", "9", "11", "14", "3", "8", "4", "10", "6"};

    // Selects the channel and loads its emoticon sets, bits actions, blocked users and badges
private void joinChannel(final String name, final ChatBuffer buffer) {
        // "".equals(name) stops only the empty string. A null name is not rejected here. With no
        // bound service nothing happens at all: there is no selection and no request.
        if ("".equals(name) || buffer == null || getService() == null) return;
        syncChannelSubscriptions();
        buffer.setMode(2);
        getService().setChannelSelected(buffer.getChannel());
        loadChannelAt(pagerAdapter.indexOfChannel(buffer.getChannel()));
        // Without an activity the channel is still marked selected and loaded in the pager. None
        // of the lookups, the posted badge work, fetchChannelInfo or checkHostedChannel run.
        if (activity == null) return;

        // Look up the user's id, then load the user's emoticon sets
        HttpRequests.fetchUser(AppSettings.getInstance(activity).getUserName(), new ResponseCallback() {
            @Override
            public void onFailure(IOException e) {

            }

            @Override
            public void onResponse(HttpResponse response) {
                try {
                    // Extract the user id
                    JSONObject idJSON = new JSONObject(response.body().string());
                    // An empty "users" array makes getJSONObject(0) throw. The catch swallows it,
                    // so an unknown user name loads no emoticon sets.
                    final String id = idJSON.getJSONArray("users").getJSONObject(0).getString("_id");
                    if (id != null && getMainActivity(ChatFragment.this) != null) {
                        // Get the user's emoticon sets
                        HttpRequests.sendTagged(id, AppSettings.getInstance(getMainActivity(ChatFragment.this)).getToken(), new ResponseCallback() {
                            @Override
                            public void onFailure(IOException e) {

                            }

                            @Override
                            public void onResponse(HttpResponse response) {
                                try {
                                    JSONObject object = new JSONObject(response.body().string());
                                    JSONObject sets = object.getJSONObject("emoticon_sets");
                                    // The key names are joined by printing the JSON array and
                                    // stripping brackets and quotes. For example, names
                                    // ["33","42"] become "33,42", and a single key "0" becomes
                                    // "0". An empty "emoticon_sets" object has no names, so the
                                    // call throws, the catch swallows it, and fetchRecentMessages
                                    // is not reached.
                                    String setId = sets.names().toString().replace("[", "").replace("\"", "").replace("]", "");
                                    buffer.lastLine =
                                    setId;
                                    fetchRecentMessages(buffer, setId);
                                } catch (Exception ignored) {
                                }
                                // Closing after the try means the response is released whether
                                // parsing succeeded or the catch swallowed an error.
                                response.close();
                            }
                        }, getMainActivity(ChatFragment.this));
                    }
                } catch (Exception ignored) {
                }
                // Runs whether or not the nested request was started, so this response is always
                // released.
                response.close();
            }
        }, activity);

        // Look up the channel's user
        HttpRequests.fetchUser(buffer.getEncodedChannel(), new ResponseCallback() {
            @Override
            public void onFailure(IOException e) {

            }

            @Override
            public void onResponse(HttpResponse response) {
                try {
                    JSONObject idJSON = new JSONObject(response.body().string());
                    JSONObject json = idJSON.getJSONArray("users").getJSONObject(0);
                    String id = json.getString("_id");
                    final String displayName = json.getString("display_name");
                    String logoURL = json.getString("logo");
                    if (logoURL != null) {
                        buffer.displayName = logoURL;
                        // The topic update runs on the app executor rather than on the network
                        // callback. The pager entry is then reloaded at the channel's current
                        // index, looked up again at run time.
                        AppExecutors.executor().execute(new Runnable() {
                            @Override
                            public void run() {
                                if (displayName != null) {
                                    // Spaces are removed from the display name. For example, "Some
                                    // Name" is stored as "SomeName".
                                    buffer.channelTopic = displayName.replace(" ", "");
                                    loadChannelAtIndex(ChatFragment.this, getPagerAdapter(ChatFragment.this).indexOfChannel(buffer.getChannel()));
                                }
                            }
                        });
                    }
                    if (id != null) {
                        // Get the channel's bits actions
                        HttpRequests.sendPrefixed(id, new ResponseCallback() {
                            @Override
                            public void onFailure(IOException e) {

                            }

                            @Override
                            public void onResponse(HttpResponse response) {
                                try {
                                    InputStream stream = response.body().byteStream();
                                    // This Gson instance only fills fields marked with @Expose.
                                    // Any BitsActions field without that annotation stays at its
                                    // default after parsing.
                                    BitsActions bits = getGson(ChatFragment.this).fromJson(new InputStreamReader(stream, "UTF-8"), BitsActions.class);
                                    if (bits != null) {
                                        // Builds one alternation of every cheer prefix in both its
                                        // given and lower-case spelling. For example, prefixes
                                        // "Abc" and "Xyz" give
                                        // (^|\s|\b)(Abc|abc|Xyz|xyz)(\d+)(\s|$), which matches
                                        // "abc100 " with the amount 100 in group 3.
                                        StringBuilder b = new StringBuilder("(^|\\s|\\b)" + "(");
                                        if (bits.actions != null) {
                                            for (int i = 0; i < bits.actions.size(); i++) {
                                                b.append(bits.actions.get(i).prefix).append("|");
                                                // The pattern is compiled case-sensitively, so only
                                                // the given spelling and its lower-case form match.
                                                // A mixed spelling such as "aBc100" does not.
                                                b.append(bits.actions.get(i).prefix.toLowerCase()).append("|");
                                            }
                                            // Drops the "|" left after the last prefix, so the
                                            // group closes cleanly before ")(\d+)".
                                            b.deleteCharAt(b.length() - 1);
                                            b.append(")(\\d+)(\\s|$)");
                                            // The pattern and the actions are stored on the buffer
                                            // before setFilterPattern is called, so both are
                                            // already set when the fragment receives the pattern.
                                            buffer.nicknamePattern = Pattern.compile(b.toString());
                                            buffer.bitsActions = bits;
                                            setFilterPattern(ChatFragment.this, buffer.nicknamePattern);
                                        }

                                    }
                                } catch (Exception ignored) {
                                }
                                response.close();
                            }
                        }, getMainActivity(ChatFragment.this));
                    }

                } catch (Exception ignored) {
                }
                response.close();
            }
        }, activity);

        // Fetch the user's blocked users
        HttpRequests.fetchUser(AppSettings.getInstance(activity).getUserName(), new ResponseCallback() {
            @Override
            public void onFailure(IOException e) {

            }

            @Override
            public void onResponse(HttpResponse response) {
                try {
                    // Extract the user id
                    JSONObject idJSON = new JSONObject(response.body().string());
                    final String id = idJSON.getJSONArray("users").getJSONObject(0).getString("_id");
                    if (id != null) {
                        // Get the blocked users
                        HttpRequests.sendIfSet(id, AppSettings.getInstance(getActivity()).getToken(), new ResponseCallback() {
                            @Override
                            public void onFailure(IOException e) {

                            }

                            @Override
                            public void onResponse(HttpResponse response) {
                                // The names go into a HashSet, so duplicates collapse. If any
                                // entry lacks "user" or "name", the exception skips
                                // setBlockedNames for the whole response, not just that entry.
                                ArrayList<String> blockedNames = new ArrayList<>();
                                try {
                                    JSONObject blocksJSON = new JSONObject(response.body().string());
                                    JSONArray names = blocksJSON.getJSONArray("blocks");
                                    if (names != null) {
                                        for (int i = 0; i < names.length(); i++) {
                                            blockedNames.add(names.getJSONObject(i).getJSONObject("user").getString("name"));
                                        }
                                        setBlockedNames(ChatFragment.this, new HashSet<>(blockedNames));
                                    }
                                } catch (Exception ignored) {
                                }
                                response.close();
                            }
                        }, getMainActivity(ChatFragment.this));
                    }
                } catch (Exception ignored) {
                }
                response.close();
            }
        }, activity);

        // The work is posted to the pager's view queue so that setCurrentItem and the badge
        // requests start on the UI thread after the current pass.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                getPager(ChatFragment.this).setCurrentItem(getPagerAdapter(ChatFragment.this).indexOfChannel(buffer.getChannel()));
                // The badge size follows the chat font size: font size times 1.1, truncated to
                // whole dp, then converted to pixels. For example, font size 14 gives 15.4, which
                // becomes 15 dp before conversion. Every badge drawable below is sized to this
                // square.
                final int iconDim = DisplayUtils.dpToPx(getMainActivity(ChatFragment.this), (int) (AppSettings.getInstance(getMainActivity(ChatFragment.this)).getFontSize() * 1.1));
                HttpRequests.fetchUser(buffer.getEncodedChannel(), new ResponseCallback() {
                    @Override
                    public void onFailure(IOException e) {

                    }

                    @Override
                    public void onResponse(HttpResponse response) {
                        try {
                            // Extract the user id
                            JSONObject idJSON = new JSONObject(response.body().string());
                            final String id = idJSON.getJSONArray("users").getJSONObject(0).getString("_id");
                            if (id != null) {
                                // Get badges
                                HttpRequests.fetchBadgeSets(id, new ResponseCallback() {
                                    @Override
                                    public void onFailure(IOException e) {

                                    }

                                    @Override
                                    public void onResponse(HttpResponse response) {
                                        try {
                                            HashMap<Integer, String> iconMap = new HashMap<>();
                                            HashMap<Integer, String> buttonMap = new HashMap<>();
                                            JSONObject object = new JSONObject(response.body().string());
                                            JSONObject badge_sets = object.getJSONObject("badge_sets");
                                            JSONObject bitIconVersions = null;
                                            JSONObject subVersions = null;
                                            if (badge_sets != null) {
                                                JSONObject bits = null;
                                                try {
                                                    bits = badge_sets.getJSONObject("bits");
                                                } catch (Exception ex) {
                                                }
                                                // A missing "bits" set is tolerated by the inner
                                                // catch. A missing "subscriber" set throws to the
                                                // outer catch instead, which skips every badge from
                                                // this response, bits badges included.
                                                subVersions = badge_sets.getJSONObject("subscriber");
                                                bitIconVersions = bits;

                                            }
                                            JSONObject versions = null;
                                            if (subVersions != null || bitIconVersions != null) {
                                                versions = subVersions != null ? subVersions.getJSONObject("versions") : null;
                                                JSONObject bitIconMap = bitIconVersions != null ? bitIconVersions.getJSONObject("versions") : null;
                                                // Only the version keys listed here are copied, each
                                                // with its "image_url_4x" URL. Any other version key
                                                // in the response is ignored, and a listed key with
                                                // no object is simply absent from the map.
                                                if (bitIconMap != null) {
                                                    // Get 1000+
                                                    if (bitIconMap.optJSONObject("1000") != null)
                                                        buttonMap.put(1000, bitIconMap.getJSONObject("1000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("5000") != null)
                                                        buttonMap.put(5000, bitIconMap.getJSONObject("5000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("10000") != null)
                                                        buttonMap.put(10000, bitIconMap.getJSONObject("10000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("25000") != null)
                                                        buttonMap.put(25000, bitIconMap.getJSONObject("25000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("50000") != null)
                                                        buttonMap.put(50000, bitIconMap.getJSONObject("50000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("75000") != null)
                                                        buttonMap.put(75000, bitIconMap.getJSONObject("75000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("100000") != null)
                                                        buttonMap.put(100000, bitIconMap.getJSONObject("100000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("200000") != null)
                                                        buttonMap.put(200000, bitIconMap.getJSONObject("200000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("300000") != null)
                                                        buttonMap.put(300000, bitIconMap.getJSONObject("300000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("400000") != null)
                                                        buttonMap.put(400000, bitIconMap.getJSONObject("400000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("500000") != null)
                                                        buttonMap.put(500000, bitIconMap.getJSONObject("500000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("600000") != null)
                                                        buttonMap.put(600000, bitIconMap.getJSONObject("600000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("700000") != null)
                                                        buttonMap.put(700000, bitIconMap.getJSONObject("700000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("800000") != null)
                                                        buttonMap.put(800000, bitIconMap.getJSONObject("800000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("900000") != null)
                                                        buttonMap.put(900000, bitIconMap.getJSONObject("900000").getString("image_url_4x"));
                                                    if (bitIconMap.optJSONObject("1000000") != null)
                                                        buttonMap.put(1000000, bitIconMap.getJSONObject("1000000").getString("image_url_4x"));
                                                }
                                            }
                                            JSONObject subscriberVersions = versions != null ? versions : null;
                                            if (subscriberVersions != null) {
                                                // Get 0+
                                                if (subscriberVersions.optJSONObject("0") != null)
                                                    iconMap.put(0, subscriberVersions.getJSONObject("0").getString("image_url_4x"));
                                                if (subscriberVersions.optJSONObject("3") != null)
                                                    iconMap.put(3, subscriberVersions.getJSONObject("3").getString("image_url_4x"));
                                                if (subscriberVersions.optJSONObject("6") != null)
                                                    iconMap.put(6, subscriberVersions.getJSONObject("6").getString("image_url_4x"));
                                                if (subscriberVersions.optJSONObject("12") != null)
                                                    iconMap.put(12, subscriberVersions.getJSONObject("12").getString("image_url_4x"));
                                                if (subscriberVersions.optJSONObject("24") != null)
                                                    iconMap.put(24, subscriberVersions.getJSONObject("24").getString("image_url_4x"));
                                                if (subscriberVersions.optJSONObject("36") != null)
                                                    iconMap.put(36, subscriberVersions.getJSONObject("36").getString("image_url_4x"));
                                                if (subscriberVersions.optJSONObject("48") != null)
                                                    iconMap.put(48, subscriberVersions.getJSONObject("48").getString("image_url_4x"));
                                                if (subscriberVersions.optJSONObject("60") != null)
                                                    iconMap.put(60, subscriberVersions.getJSONObject("60").getString("image_url_4x"));
                                                if (subscriberVersions.optJSONObject("72") != null)
                                                    iconMap.put(72, subscriberVersions.getJSONObject("72").getString("image_url_4x"));
                                                if (subscriberVersions.optJSONObject("84") != null)
                                                    iconMap.put(84, subscriberVersions.getJSONObject("84").getString("image_url_4x"));
                                                if (subscriberVersions.optJSONObject("96") != null)
                                                    iconMap.put(96, subscriberVersions.getJSONObject("96").getString("image_url_4x"));
                                            }
                                            // Get bit icons
                                            if (buttonMap.size() > 0) {
                                                // Each badge loads inside its own try, so one failed
                                                // download skips only that badge. The iteration
                                                // order of the HashMap is unspecified, so badges may
                                                // be set in any order.
                                                for (int i : buttonMap.keySet()) {
                                                    try {
                                                        Bitmap bitmap = ImageCacheManager.with(getMainActivity(ChatFragment.this)).asBitmap().load(buttonMap.get(i)).submit().get();
                                                        if (bitmap != null) {
                                                            Drawable d = new BitmapDrawable(getMainActivity(ChatFragment.this).getResources(), bitmap);
                                                            // Bounds are set explicitly because a BitmapDrawable
                                                            // otherwise takes the bitmap's own pixel size. Here
                                                            // every badge is drawn as an iconDim-by-iconDim
                                                            // square.
                                                            d.setBounds(0, 0, iconDim, iconDim);
                                                            // Every key put into buttonMap above has a matching
                                                            // case. A new version key needs an entry in both
                                                            // places to reach the buffer.
                                                            switch (i) {
                                                                case 1000:
                                                                    buffer.setBitsBadge1000(d);
                                                                    break;
                                                                case 5000:
                                                                    buffer.setBitsBadge5000(d);
                                                                    break;
                                                                case 10000:
                                                                    buffer.setBitsBadge10000(d);
                                                                    break;
                                                                case 25000:
                                                                    buffer.setBitsBadge25000(d);
                                                                    break;
                                                                case 50000:
                                                                    buffer.setBitsBadge50000(d);
                                                                    break;
                                                                case 75000:
                                                                    buffer.setBitsBadge75000(d);
                                                                    break;
                                                                case 100000:
                                                                    buffer.setBitsBadge100000(d);
                                                                    break;
                                                                case 200000:
                                                                    buffer.setBitsBadge200000(d);
                                                                    break;
                                                                case 300000:
                                                                    buffer.setBitsBadge300000(d);
                                                                    break;
                                                                case 400000:
                                                                    buffer.setBitsBadge400000(d);
                                                                    break;
                                                                case 500000:
                                                                    buffer.setBitsBadge500000(d);
                                                                    break;
                                                                case 600000:
                                                                    buffer.setBitsBadge600000(d);
                                                                    break;
                                                                case 700000:
                                                                    buffer.setBitsBadge700000(d);
                                                                    break;
                                                                case 800000:
                                                                    buffer.setBitsBadge800000(d);
                                                                    break;
                                                                case 900000:
                                                                    buffer.setBitsBadge900000(d);
                                                                    break;
                                                                case 1000000:
                                                                    buffer.setBitsBadge1000000(d);
                                                                    break;
                                                            }
                                                        }
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            }
                                            if (iconMap.size() > 0) {
                                                for (int i : iconMap.keySet()) {
                                                    try {
                                                        Bitmap bitmap = ImageCacheManager.with(getMainActivity(ChatFragment.this)).asBitmap().load(iconMap.get(i).replace("https://", "http://")).submit().get();
                                                        if (bitmap != null) {
                                                            Drawable d = new BitmapDrawable(getMainActivity(ChatFragment.this).getResources(), bitmap);
                                                            d.setBounds(0, 0, iconDim, iconDim);
                                                            // Every key put into iconMap above has a matching
                                                            // case. A new version key needs an entry in both
                                                            // places.
                                                            switch (i) {
                                                                case 0:
                                                                    buffer.setSubBadge0(d);
                                                                    break;
                                                                case 3:
                                                                    buffer.setSubBadge3(d);
                                                                    break;
                                                                case 6:
                                                                    buffer.setSubBadge6(d);
                                                                    break;
                                                                case 12:
                                                                    buffer.setSubBadge12(d);
                                                                    break;
                                                                case 24:
                                                                    buffer.setSubBadge24(d);
                                                                    break;
                                                                case 36:
                                                                    buffer.setSubBadge36(d);
                                                                    break;
                                                                case 48:
                                                                    buffer.setSubBadge48(d);
                                                                    break;
                                                                case 60:
                                                                    buffer.setSubBadge60(d);
                                                                    break;
                                                                case 72:
                                                                    buffer.setSubBadge72(d);
                                                                    break;
                                                                case 84:
                                                                    buffer.setSubBadge84(d);
                                                                    break;
                                                                case 96:
                                                                    buffer.setSubBadge96(d);
                                                                    break;
                                                            }
                                                        }
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            }
                                        } catch (Exception ignored) {
                                        }
                                        response.close();
                                    }
                                }, getMainActivity(ChatFragment.this));
                            }
                        } catch (IOException | JSONException exception) {
                        }
                        response.close();
                    }
                }, getMainActivity(ChatFragment.this));
                // Get the channel's subscriber badge image
                HttpRequests.fetchUser(buffer.getEncodedChannel(), new ResponseCallback() {
                    @Override
                    public void onFailure(IOException e) {

                    }

                    @Override
                    public void onResponse(HttpResponse response) {
                        try {
                            // Extract the user id
                            JSONObject idJSON = new JSONObject(response.body().string());
                            final String id = idJSON.getJSONArray("users").getJSONObject(0).getString("_id");
                            if (id != null) {
                                // Get the subscriber badge
                                HttpRequests.fetchChannelBadges(id, new ResponseCallback() {
                                    @Override
                                    public void onFailure(IOException e) {

                                    }

                                    @Override
                                    public void onResponse(HttpResponse response) {
                                        try {
                                            JSONObject object = new JSONObject(response.body().string());
                                            // A response without a "subscriber" object or its
                                            // "image" field throws to the catch, so no subscriber
                                            // badge is set.
                                            JSONObject subscriberObject = object.getJSONObject("subscriber");
                                            String imageHref = subscriberObject.getString("image");
                                            Bitmap bitmap = ImageCacheManager.with(getMainActivity(ChatFragment.this)).asBitmap().load(imageHref).submit().get();
                                            if (bitmap != null) {
                                                Drawable d1 = new BitmapDrawable(getMainActivity(ChatFragment.this).getResources(), bitmap);
                                                d1.setBounds(0, 0, iconDim, iconDim);
                                                buffer.setSubscriberBadge(d1);
                                            }
                                        } catch (Exception ignored) {
                                        }
                                        response.close();
                                    }
                                }, getMainActivity(ChatFragment.this));
                            }
                        } catch (Exception ignored) {
                        }
                        response.close();
                    }
                }, getMainActivity(ChatFragment.this));
            }
        });
        // These run at once, without waiting for any of the requests above. The callbacks may
        // complete later and in any order, and each one writes to the buffer independently.
        fetchChannelInfo(pagerAdapter.indexOfChannel(buffer.getChannel()));
        checkHostedChannel(buffer.getEncodedChannel());
    }

}
