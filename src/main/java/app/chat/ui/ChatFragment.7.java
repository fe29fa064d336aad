package app.chat.ui;

import android.content.ComponentCallbacks2;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import http.HttpResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

import app.adapter.ChannelPagerAdapter;
import app.adapter.ChatMessageAdapter;
import app.adapter.EmoteGridAdapter;
import app.adapter.EmoticonGridAdapter;
import app.chat.IrcBinder;
import app.chat.emoticon.AppSettings;
import app.chat.emoticon.ChatBuffer;
import app.scroll.FragmentListener;
import app.net.api.HttpRequests;
import app.playlist.PlaylistParser;
import app.ui.theme.DisplayUtils;
import executor.AppExecutors;
import image.loader.core.ImageCacheManager;
import compat.app.bar.ActionBarHolder;
import org.json.JSONException;
import org.json.JSONObject;
import org.telnovik.view.activity.MainActivity;
import org.telnovik.view.custom.CustomMultiAutoCompleteTextView;
import org.telnovik.view.custom.FixedGridLayoutManagerEmote;

/**
 * Hosts the chat pager, the message input and the stream player. It also registers itself as the
 * service connection and memory-callback receiver, so those callbacks arrive on this fragment
 * instance.
 */
public class ChatFragment extends Fragment implements ServiceConnection, ComponentCallbacks2 {

    public TextView subtitleText;
    public ImageButton sendButton;
    public FragmentListener callback;
    public MainActivity activity;
    public IrcBinder chatService;
    public ViewPager viewPager;
    public ChannelPagerAdapter pagerAdapter;
    public EmoteGridAdapter badgeAdapter;
    public EmoticonGridAdapter adapterHolder;
    public ImageSpan broadcasterBadge;
    public ImageSpan cheer100Badge;
    public View rootView;
    public ViewGroup overlayGroup;
    public ImageSpan cheer700000Badge;
    public ImageSpan cheer800000Badge;
    public ImageSpan cheer900000Badge;
    public LinearLayout bottomBar;
    public ImageSpan cheer1000000Badge;
    public CustomMultiAutoCompleteTextView chatInput;
    public FixedGridLayoutManagerEmote emoteLayoutManager;
    public TextView titleView;
    public TextView chatTitle;
    public TextView tabTitle;
    public final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * The ids are strings and deliberately unsorted, so comparisons are textual ("12" is not 12).
     * Their order is kept as written.
     */
    public final String[] badgeIds = { "7", "5", "1", "2", "12", "13", "9", "11", "14", "3", "8", "4", "10", "6" };
    /**
     * Matches any single one of these characters. Use find() to test whether a string contains
     * one.
     */
    public final Pattern specialCharPattern = Pattern.compile("[$&+,:;=?@#|]");
    /**
     * Keeps names in insertion order and ignores duplicate adds.
     */
    public LinkedHashSet<String> blockedNames = new LinkedHashSet<>();
    public final String channelName;
    public final String accessToken;
    public boolean chatEnabled;
    public boolean isMuted;
    public String channelTitle;
    public String chatUrl;

    /**
     * For every channel held by the service, this looks up the channel's user id, then fetches
     * cheer tiers, subscriber tiers and the default subscriber badge. It stores each loaded image
     * as a drawable on that channel's ChatBuffer. It does nothing without a service or a pager
     * adapter, and every failure is swallowed, so a channel can end up with only some badges.
     */
    public void refreshBadges() {
        if (getService() == null) {
            return;
        }
        if (pagerAdapter == null) {
            return;
        }

        for (final ChatBuffer channel : getService().getAllChannels()) {
            // Check if adapter exists
            final ChatMessageAdapter adapter = pagerAdapter.getPageAdapterByName(channel.getChannel());

            // Check if adapter is initialized
            if (adapter != null) {
                // Runs once for each channel that has a page, not once per call.
                loadBadgeSpans();
            }

            // Returning here ends the whole method, not just this iteration. If the activity is
            // gone, every remaining channel in the loop is skipped.
            if (activity == null) {
                return;
            }
            // Badge size follows the preferred font size
            final int fontSize = (int) (AppSettings.getInstance(activity).getFontSize() * 1.1);
            final int dpValue = DisplayUtils.dpToPx(activity, fontSize);

            // Request badges for target stream
            HttpRequests.requestUsers(channel.getEncodedChannel(), new HttpRequests.ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    try {
                        final JSONObject jsonObject = new JSONObject(response.body().string());
                        // Only the first entry of "users" is used. An empty array throws
                        // JSONException, which is caught below, so that channel simply gets no
                        // badges.
                        final String channelId = jsonObject.getJSONArray("users").getJSONObject(0).getString("_id");
                        // Request sub and bits badges
                        if (channelId != null) {
                            HttpRequests.requestBadgeSets(channelId, new HttpRequests.ResponseCallback() {
                                @Override
                                public void onResponse(HttpResponse response) {
                                    JSONObject jSubBadges = null;
                                    JSONObject jCheerBadges = null;
                                    try {
                                        final HashMap<Integer, String> badgeUrls = new HashMap<>();
                                        final HashMap<Integer, String> cheerUrls = new HashMap<>();
                                        final JSONObject responseJson = new JSONObject(response.body().string());
                                        final JSONObject badgeSets = responseJson.getJSONObject("badge_sets");
                                        if (badgeSets != null) {
                                            try {
                                                // Bits badges are looked up in their own try, so a
                                                // channel with no "bits" set still gets subscriber
                                                // badges.
                                                jCheerBadges = badgeSets.getJSONObject("bits");
                                            } catch (Exception ex) {
                                                // Bits badges are optional
                                                jCheerBadges = null;
                                            }
                                            // "subscriber" is read with getJSONObject, so a
                                            // channel without it throws to the outer catch. That
                                            // also discards the bits object already found, and
                                            // neither badge family loads for that channel.
                                            jSubBadges = badgeSets.getJSONObject("subscriber");
                                        }
                                        JSONObject jSubVersions = null;
                                        if (jSubBadges != null) {
                                            jSubVersions = jSubBadges.getJSONObject("versions");
                                        }
                                        JSONObject jCheerVersions = null;
                                        if (jCheerBadges != null) {
                                            jCheerVersions = jCheerBadges.getJSONObject("versions");
                                        }
                                        // Each tier is probed with optJSONObject first, so an
                                        // absent tier is skipped instead of aborting the rest.
                                        // Tiers not listed here are ignored. Every key added here
                                        // also needs a case in the switch below, or it is
                                        // downloaded and then dropped.
                                        if (jCheerVersions != null) {
                                            if (jCheerVersions.optJSONObject("1000") != null) {
                                                cheerUrls.put(1000, jCheerVersions.getJSONObject("1000").getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("5000") != null) {
                                                cheerUrls.put(5000, jCheerVersions.getJSONObject("5000").getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("10000") != null) {
                                                cheerUrls.put(10000, jCheerVersions.getJSONObject("10000").getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("25000") != null) {
                                                cheerUrls.put(25000, jCheerVersions.getJSONObject("25000").getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("50000") != null) {
                                                cheerUrls.put(50000, jCheerVersions.getJSONObject("50000").getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("75000") != null) {
                                                cheerUrls.put(75000, jCheerVersions.getJSONObject("75000").getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("100000") != null) {
                                                cheerUrls.put(100000, jCheerVersions.getJSONObject("100000")
                                                        .getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("200000") != null) {
                                                cheerUrls.put(200000, jCheerVersions.getJSONObject("200000")
                                                        .getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("300000") != null) {
                                                cheerUrls.put(300000, jCheerVersions.getJSONObject("300000")
                                                        .getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("400000") != null) {
                                                cheerUrls.put(400000, jCheerVersions.getJSONObject("400000")
                                                        .getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("500000") != null) {
                                                cheerUrls.put(500000, jCheerVersions.getJSONObject("500000")
                                                        .getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("600000") != null) {
                                                cheerUrls.put(600000, jCheerVersions.getJSONObject("600000")
                                                        .getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("700000") != null) {
                                                cheerUrls.put(700000, jCheerVersions.getJSONObject("700000")
                                                        .getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("800000") != null) {
                                                cheerUrls.put(800000, jCheerVersions.getJSONObject("800000")
                                                        .getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("900000") != null) {
                                                cheerUrls.put(900000, jCheerVersions.getJSONObject("900000")
                                                        .getString("image_url_4x"));
                                            }
                                            if (jCheerVersions.optJSONObject("1000000") != null) {
                                                cheerUrls.put(1000000,
                                                        jCheerVersions.getJSONObject("1000000")
                                                                .getString("image_url_4x"));
                                            }
                                        }
                                        // Same pattern for subscriber versions. Keys put into
                                        // badgeUrls must match the cases in the second switch, or
                                        // the downloaded drawable is discarded.
                                        if (jSubVersions != null) {
                                            if (jSubVersions.optJSONObject("0") != null) {
                                                badgeUrls.put(0, jSubVersions.getJSONObject("0").getString("image_url_4x"));
                                            }
                                            if (jSubVersions.optJSONObject("3") != null) {
                                                badgeUrls.put(3, jSubVersions.getJSONObject("3").getString("image_url_4x"));
                                            }
                                            if (jSubVersions.optJSONObject("6") != null) {
                                                badgeUrls.put(6, jSubVersions.getJSONObject("6").getString("image_url_4x"));
                                            }
                                            if (jSubVersions.optJSONObject("12") != null) {
                                                badgeUrls.put(12, jSubVersions.getJSONObject("12").getString("image_url_4x"));
                                            }
                                            if (jSubVersions.optJSONObject("24") != null) {
                                                badgeUrls.put(24, jSubVersions.getJSONObject("24").getString("image_url_4x"));
                                            }
                                            if (jSubVersions.optJSONObject("36") != null) {
                                                badgeUrls.put(36, jSubVersions.getJSONObject("36").getString("image_url_4x"));
                                            }
                                            if (jSubVersions.optJSONObject("48") != null) {
                                                badgeUrls.put(48, jSubVersions.getJSONObject("48").getString("image_url_4x"));
                                            }
                                            if (jSubVersions.optJSONObject("60") != null) {
                                                badgeUrls.put(60, jSubVersions.getJSONObject("60").getString("image_url_4x"));
                                            }
                                            if (jSubVersions.optJSONObject("72") != null) {
                                                badgeUrls.put(72, jSubVersions.getJSONObject("72").getString("image_url_4x"));
                                            }
                                            if (jSubVersions.optJSONObject("84") != null) {
                                                badgeUrls.put(84, jSubVersions.getJSONObject("84").getString("image_url_4x"));
                                            }
                                            if (jSubVersions.optJSONObject("96") != null) {
                                                badgeUrls.put(96, jSubVersions.getJSONObject("96").getString("image_url_4x"));
                                            }
                                        }

                                        if (cheerUrls.size() > 0) {
                                            // AsyncTask.execute(Runnable) uses the serial default
                                            // executor. The cheer loop and the subscriber loop run
                                            // one after the other, and they queue behind any other
                                            // AsyncTask work in the app.
                                            AsyncTask.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // HashMap iteration order is unspecified, so tiers
                                                    // load and get assigned in no particular order.
                                                    for (final Integer x : cheerUrls.keySet()) {
                                                        // The try is per tier, so one failed download skips
                                                        // only that tier and the loop carries on.
                                                        try {
                                                            // Attempt to resolve image
                                                            final Bitmap bitmap = ImageCacheManager.with(getMainActivity(ChatFragment.this))
                                                                    .asBitmap()
                                                                    .load(cheerUrls.get(x))
                                                                    .submit()
                                                                    .get();
                                                            if (bitmap != null) {
                                                                final BitmapDrawable drawable = new BitmapDrawable(
                                                                        getMainActivity(ChatFragment.this).getResources(),
                                                                        bitmap);
                                                                // Bounds are square at dpValue on each side whatever
                                                                // the bitmap's proportions. This keeps badges
                                                                // matched to the chat text size.
                                                                drawable.setBounds(0,
                                                                        0,
                                                                        dpValue,
                                                                        dpValue);
                                                                switch (x) {
                                                                    case 1000:
                                                                        channel.setBitsBadge1000(drawable);
                                                                        break;
                                                                    case 5000:
                                                                        channel.setBitsBadge5000(drawable);
                                                                        break;
                                                                    case 10000:
                                                                        channel.setBitsBadge10000(drawable);
                                                                        break;
                                                                    case 25000:
                                                                        channel.setBitsBadge25000(drawable);
                                                                        break;
                                                                    case 50000:
                                                                        channel.setBitsBadge50000(drawable);
                                                                        break;
                                                                    case 75000:
                                                                        channel.setBitsBadge75000(drawable);
                                                                        break;
                                                                    case 100000:
                                                                        channel.setBitsBadge100000(drawable);
                                                                        break;
                                                                    case 200000:
                                                                        channel.setBitsBadge200000(drawable);
                                                                        break;
                                                                    case 300000:
                                                                        channel.setBitsBadge300000(drawable);
                                                                        break;
                                                                    case 400000:
                                                                        channel.setBitsBadge400000(drawable);
                                                                        break;
                                                                    case 500000:
                                                                        channel.setBitsBadge500000(drawable);
                                                                        break;
                                                                    case 600000:
                                                                        channel.setBitsBadge600000(drawable);
                                                                        break;
                                                                    case 700000:
                                                                        channel.setBitsBadge700000(drawable);
                                                                        break;
                                                                    case 800000:
                                                                        channel.setBitsBadge800000(drawable);
                                                                        break;
                                                                    case 900000:
                                                                        channel.setBitsBadge900000(drawable);
                                                                        break;
                                                                    case 1000000:
                                                                        channel.setBitsBadge1000000(drawable);
                                                                        break;
                                                                }
                                                            }
                                                        } catch (Exception ex) {
                                                        }
                                                    }
                                                }
                                            });
                                        }

                                        if (badgeUrls.size() > 0) {
                                            AsyncTask.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    for (final Integer x : badgeUrls.keySet()) {
                                                        try {
                                                            // Attempt to resolve image
                                                            final Bitmap bitmap = ImageCacheManager.with(getMainActivity(ChatFragment.this))
                                                                    .asBitmap()
                                                                    .load(badgeUrls.get(x))
                                                                    .submit()
                                                                    .get();
                                                            if (bitmap != null) {
                                                                final BitmapDrawable drawable = new BitmapDrawable(
                                                                        getMainActivity(ChatFragment.this).getResources(),
                                                                        bitmap);
                                                                drawable.setBounds(0,
                                                                        0,
                                                                        dpValue,
                                                                        dpValue);
                                                                switch (x) {
                                                                    case 0:
                                                                        channel.setSubBadge0(drawable);
                                                                        break;
                                                                    case 3:
                                                                        channel.setSubBadge3(drawable);
                                                                        break;
                                                                    case 6:
                                                                        channel.setSubBadge6(drawable);
                                                                        break;
                                                                    case 12:
                                                                        channel.setSubBadge12(drawable);
                                                                        break;
                                                                    case 24:
                                                                        channel.setSubBadge24(drawable);
                                                                        break;
                                                                    case 36:
                                                                        channel.setSubBadge36(drawable);
                                                                        break;
                                                                    case 48:
                                                                        channel.setSubBadge48(drawable);
                                                                        break;
                                                                    case 60:
                                                                        channel.setSubBadge60(drawable);
                                                                        break;
                                                                    case 72:
                                                                        channel.setSubBadge72(drawable);
                                                                        break;
                                                                    case 84:
                                                                        channel.setSubBadge84(drawable);
                                                                        break;
                                                                    case 96:
                                                                        channel.setSubBadge96(drawable);
                                                                        break;
                                                                }
                                                            }
                                                        } catch (Exception ex) {
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    } catch (Exception ex) {
                                    }
                                    // The background tasks only use the URL strings already copied
                                    // into the maps, so closing the response here does not affect
                                    // them.
                                    response.close();
                                }

                                @Override
                                public void onFailure(IOException e) {
                                }
                            }, getMainActivity(ChatFragment.this));
                        }
                    } catch (IOException | JSONException e) {
                    }
                    // Placed after the try so the response is closed on success and after an IO or
                    // JSON failure alike.
                    response.close();
                }

                @Override
                public void onFailure(IOException e) {
                }
            }, activity);
            // Request the channel's default subscriber badge
            HttpRequests.requestUsers(channel.getEncodedChannel(), new HttpRequests.ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    try {
                        final JSONObject jsonObject = new JSONObject(response.body().string());
                        final String channelId = jsonObject.getJSONArray("users").getJSONObject(0).getString("_id");
                        if (channelId != null) {
                            HttpRequests.requestChatBadges(channelId, new HttpRequests.ResponseCallback() {
                                @Override
                                public void onResponse(HttpResponse response) {
                                    try {
                                        final JSONObject responseJson = new JSONObject(response.body().string());

                                        // A missing "subscriber" object or "image" string throws
                                        // and is caught, leaving the default subscriber badge
                                        // unset.
                                        final String badgeUrl = responseJson.getJSONObject("subscriber").getString("image");
                                        // Attempt to resolve image
                                        final Bitmap bitmap = ImageCacheManager.with(getMainActivity(ChatFragment.this))
                                                .asBitmap()
                                                .load(badgeUrl)
                                                .submit()
                                                .get();
                                        if (bitmap != null) {
                                            final BitmapDrawable drawable = new BitmapDrawable(
                                                    getMainActivity(ChatFragment.this).getResources(),
                                                    bitmap);
                                            drawable.setBounds(0,
                                                    0,
                                                    dpValue,
                                                    dpValue);
                                            channel.setDefaultSubBadge(drawable);
                                        }
                                    } catch (Exception ex) {
                                    }
                                    // Closed whether the image loaded or the lookup failed.
                                    response.close();
                                }

                                @Override
                                public void onFailure(IOException e) {
                                }
                            }, getMainActivity(ChatFragment.this));
                        }
                    } catch (Exception e) {
                    }
                    // Closed after the nested request is started, or after a parse failure.
                    response.close();
                }

                @Override
                public void onFailure(IOException e) {
                }
            }, activity);
        }
    }

    public ImageSpan getModeratorBadge() {
        return cheer700000Badge;
    }

    /**
     * Rebuilds views only once the root view exists. getCurrentChannel() is read again inside the
     * task, so it may differ from the value checked here.
     */
    public void refreshView() {
        if (rootView != null) {
            initViews(rootView);
        }
        // Reopening runs on the background executor, never on the caller's thread.
        if (getCurrentChannel() != null) {
            AppExecutors.background().execute(new Runnable() {
                @Override
                public void run() {
                    ChatFragment fragment = ChatFragment.this;
                    fragment.openChannel(fragment.getCurrentChannel());
                }
            });
        }
    }

    public ImageSpan getStaffBadge() {
        return cheer800000Badge;
    }

    /**
     * Each link of the chain is checked, so this is a no-op when the binder, service or connection
     * is missing.
     */
    public void disconnectChat() {
        if (chatService != null) {
            if (chatService.getService() != null) {
                if (chatService.getService().getConnection() != null) {
                    chatService.getService().getConnection().disconnect();
                }
            }
        }
    }

    public ImageSpan getGlobalModBadge() {
        return cheer900000Badge;
    }

    /**
     * The input box follows the font-size setting directly, while badges use 1.1 times that value.
     */
    public void updateTextSize() {
        if (chatInput == null || activity == null) {
            return;
        }

        final AppSettings appSettings = AppSettings.getInstance(activity);
        chatInput.setTextSize(appSettings.getFontSize());
    }

    public ImageSpan getPartnerBadge() {
        return cheer1000000Badge;
    }

    /**
     * Clears recycled views only for channels that have a page in the pager. Without a pager
     * adapter the loop runs but changes nothing.
     */
    public void refreshChannelStates() {
        if (getService() == null) {
            return;
        }

        for (final ChatBuffer channel : getService().getAllChannels()) {
            ChatMessageAdapter adapter = null;

            // Check if channel exists in pager
            if (pagerAdapter != null) {
                adapter = pagerAdapter.getPageAdapterByName(channel.getChannel());
            }

            if (adapter != null) {
                adapter.clearRecycledViews();
            }
        }
    }

    public ImageSpan getBroadcasterBadge() {
        return broadcasterBadge;
    }

    public ImageSpan getTurboBadge() {
        return cheer100Badge;
    }

    /**
     * Static setter that returns its argument so it can be used inside an expression.
     */
    public static String setStreamUrl(ChatFragment fragment, String url) {
        fragment.chatUrl = url;
        return url;
    }

    /**
     * Delegates to fetchChannelInfo with the given pager position.
     */
    public static void setCurrentChannel(ChatFragment fragment, int position) {
        fragment.fetchChannelInfo(position);
    }

    /**
     * Static setter that returns the value it stored.
     */
    public static boolean setChatEnabled(ChatFragment fragment, boolean enabled) {
        fragment.chatEnabled = enabled;
        return enabled;
    }

    /**
     * The title is the channel topic when set, otherwise the encoded channel name. A negative
     * position leaves it null and clears the text.
     */
    private void loadChannelAt(final int pos) {
        try {
            // Grab current pager position & channel
            String channelName = null;

            if (pos >= 0) {
                if (pagerAdapter.getChannelClamped(pos).channelTopic != null) {
                    channelName = pagerAdapter.getChannelClamped(pos).channelTopic;
                } else if (pagerAdapter.getChannelClamped(pos).getEncodedChannel() != null) {
                    channelName = pagerAdapter.getChannelClamped(pos).getEncodedChannel();
                }
            }
            // Grab the action bar
            final ActionBarHolder actionBar = activity.getActionBarHolder();
            if (actionBar != null) {
                final View customView = actionBar.getView();
                // The custom view is cast to TextView. Any exception here, including a failed cast
                // or a missing activity, is swallowed and the title stays unchanged.
                if (customView != null) {
                    // Update text
                    String finalChannelName = channelName;
                    ((TextView) customView).setText(finalChannelName);
                    // Rebuilds the options menu so it reflects the newly shown channel.
                    activity.invalidateOptionsMenu();
                }
            }
        } catch (Exception ex) {
            // Fail silently
        }
    }

    /**
     * Removes the page for this channel if one exists; -1 means absent and nothing is removed. The
     * empty state is shown when no pages remain or the first page has an empty channel name.
     */
    private void switchChannel(String channelName) {
        // Get pager position
        if (pagerAdapter.indexOfChannel(channelName) != -1) {
            // Remove pager
            pagerAdapter.removePage(pagerAdapter.indexOfChannel(channelName));
        }
        if (pagerAdapter.getCount() <= 0 || pagerAdapter.getChannelClamped(0).getChannel().equalsIgnoreCase("")) {
            if (activity != null) {
                setSystemUiHidden(true);
                // callback must be set whenever activity is non-null, or this throws.
                callback.showEmptyState();
            }
        }
    }

    /**
     * Starts two requests together: the access token, which leads to the playlist URL and
     * playback, and the user lookup, which leads to stream metadata. Their completion order is not
     * fixed. A null channel name does nothing.
     */
    private void playStream(final String channelName) {
        if (activity == null) {
            return;
        }
        if (channelName != null) {
            // The token comes from getActivity() here, while the request is tied to the activity
            // field.
            HttpRequests.requestAccessToken(channelName, AppSettings.getInstance(getActivity()).getToken(), new HttpRequests.ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    String streamUrl;

                    try {
                        final JSONObject tokenMap = new JSONObject(response.body().string());
                        // Parse values from response
                        final String channelToken = tokenMap.getString("token");
                        final String channelSig = tokenMap.getString("sig");
                        // The playlist URL takes three arguments in order: the lowercased channel,
                        // the URL-encoded token and the signature inserted unchanged.
                        streamUrl = String.format(HttpRequests.Endpoints.playlistUrl,
                                channelName.toLowerCase(), URLEncoder.encode(channelToken, "utf-8"), channelSig);

                        // The URL is stored before branching, so both the active-player path and
                        // the new-source path can read it.
                        setPlaylistUrl(ChatFragment.this, streamUrl);

                        // The parsed URI feeds both the restart path and the new media source.
                        final Uri uri = Uri.parse(streamUrl);

                        // With a player already active, playback is restarted for the current
                        // channel id instead of building a new media source.
                        if (getMainActivity(ChatFragment.this).isPlayerActive()) {
                            if (uri != null) {
                                AppExecutors.background().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            getMainActivity(ChatFragment.this).startPlayback(false, getChannelId(ChatFragment.this));
                                        } catch (Exception ex) {
                                            // Fail silently
                                        }
                                    }
                                });
                            }
                        } else {
                            if (uri != null) {
                                // Update UI
                                AppExecutors.background().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getMainActivity(ChatFragment.this) == null) {
                                            return;
                                        }
                                        // Width fills the parent and height wraps the content
                                        // before the new source is prepared.
                                        getPlayerView(ChatFragment.this).getLayoutParams().width =
                                                ViewGroup.LayoutParams.MATCH_PARENT;
                                        getPlayerView(ChatFragment.this).getLayoutParams().height =
                                                ViewGroup.LayoutParams.WRAP_CONTENT;
                                        DefaultDataSourceFactory dataSourceFactory;
                                        HlsMediaSource mediaSource;
                                        // A new parser is created for each media source built.
                                        final PlaylistParser playlistParser = new PlaylistParser();

                                        dataSourceFactory = new DefaultDataSourceFactory(getMainActivity(ChatFragment.this),
                                                getBandwidthMeter(),
                                                new DefaultHttpDataSourceFactory("User-Agent", getBandwidthMeter()));

                                        final DefaultHlsDataSourceFactory hlsDataSourceFactory =
                                                new DefaultHlsDataSourceFactory(dataSourceFactory);

                                        // The custom PlaylistParser replaces the default HLS
                                        // playlist parser for this source.
                                        mediaSource = new HlsMediaSource.Factory(hlsDataSourceFactory)
                                                .setPlaylistParser(playlistParser)
                                                .createMediaSource(uri);

                                        // Prepares only when a player exists; otherwise the player
                                        // state is released.
                                        if (getPlayer(ChatFragment.this) != null) {
                                            getPlayer(ChatFragment.this).prepare(mediaSource);
                                        } else {
                                            releasePlayer();
                                        }
                                        // Dismiss animation
                                        final TranslateAnimation slideDown = new TranslateAnimation(0,
                                                0, 0, -getEmotePanel(ChatFragment.this).getHeight());
                                        // The panel hides after 250 ms.
                                        slideDown.setDuration(250);
                                        slideDown.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(final Animation animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(final Animation animation) {
                                                // GONE, rather than INVISIBLE, frees the panel's
                                                // space once it has slid out of view.
                                                getEmotePanel(ChatFragment.this).setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onAnimationRepeat(final Animation animation) {

                                            }
                                        });
                                        getEmotePanel(ChatFragment.this).startAnimation(slideDown);
                                        if (getMainActivity(ChatFragment.this) != null) {
                                            // Reapplies the current configuration so layout
                                            // reflects the resized player view.
                                            applyConfiguration(ChatFragment.this, getMainActivity(ChatFragment.this).getResources().getConfiguration());
                                        }
                                        // Only the page currently shown gets its pending messages
                                        // flushed.
                                        final ChatMessageAdapter messageAdapter = getPagerAdapter(ChatFragment.this).getPageAdapter(getPager(ChatFragment.this).getCurrentItem());
                                        if (messageAdapter != null) {
                                            // Messages held back while the player was being set up
                                            // are pushed to the visible list now.
                                            messageAdapter.flushPendingMessages();
                                        }
                                    }
                                });
                                // Show the player after a delay
                                getMainHandler(ChatFragment.this).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getPlayerView(ChatFragment.this).setVisibility(View.VISIBLE);
                                        // The overlay is shown together with the player view.
                                        getOverlayGroup(ChatFragment.this).setVisibility(View.VISIBLE);
                                    }
                                }, 2000);
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure while parsing the token or setting up playback releases the
                        // player on the background executor.
                        AppExecutors.background().execute(new Runnable() {
                            @Override
                            public void run() {
                                releasePlayer();
                            }
                        });
                    }
                    // Closed after either the success path or the failure path above.
                    response.close();
                }

                @Override
                public void onFailure(IOException e) {
                    AppExecutors.background().execute(new Runnable() {
                        @Override
                        public void run() {
                            // A failed token request releases the player on the background
                            // executor, as a parse failure does.
                            releasePlayer();
                        }
                    });
                }
            }, activity);
            // The raw channel name is used here, while the playlist URL uses a lowercased copy.
            HttpRequests.requestUsers(channelName, new HttpRequests.ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    try {
                        final JSONObject jsonObject = new JSONObject(response.body().string());
                        final String channelId = jsonObject.getJSONArray("users").getJSONObject(0).getString("_id");
                        if (channelId != null) {
                            HttpRequests.requestStream(channelId, new HttpRequests.ResponseCallback() {
                                @Override
                                public void onResponse(HttpResponse response) {
                                    try {
                                        final JSONObject responseJson = new JSONObject(response.body().string());
                                        final JSONObject user = responseJson.getJSONObject("stream");
                                        final JSONObject user2 = user.getJSONObject("channel");

                                        // The three setters run in sequence. If a later key is
                                        // missing, earlier ones have already been applied. If
                                        // "stream" is not an object, none of them run.
                                        setChannelDisplayName(ChatFragment.this, user.getString("game"));

                                        setChannelTitle(ChatFragment.this, user.getString("viewers"));

                                        setChannelStatus(ChatFragment.this, user2.getString("status"));
                                    } catch (IOException | JSONException ex) {
                                    }
                                    // Closed whether or not the stream fields were present.
                                    response.close();
                                }

                                @Override
                                public void onFailure(IOException e) {
                                }
                            }, getMainActivity(ChatFragment.this));
                        }
                    } catch (Exception ex) {
                    }
                    // Closed after the metadata request is started, or after a lookup failure.
                    response.close();
                }

                @Override
                public void onFailure(IOException e) {
                }
            }, activity);
        }
    }
}
