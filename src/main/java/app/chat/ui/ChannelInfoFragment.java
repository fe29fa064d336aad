/*
 * Shows a full-screen dialog about one chat channel, with three swipeable pages: profile panels,
 * the list of chatters, and video lists. onCreateView reads the channel name, logo and live flag
 * from the arguments, builds the header and the pager, and starts the first loads of all three
 * pages. Each setup method wires its views on its first call, then sends HTTP requests whose
 * callbacks parse the reply and post view updates to the main thread through AppExecutors. A chain
 * of user-id lookups fills accountId and userId, which the follow button later sends. Paging state
 * for the video lists (offsets, totals, the clips cursor) lives in fields shared by the scroll
 * listeners and the load methods.
 */
package app.chat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import lib.ui.toast.MessageToast;

import executor.AppExecutors;

import okhttp3.Request;
import okhttp3.Response;

import app.adapter.ClipListAdapter;
import app.adapter.ProfilePanelAdapter;
import app.adapter.StaticPagerAdapter;
import app.adapter.UserListAdapter;
import app.adapter.VideoListAdapter;
import app.net.api.HttpRequests;
import app.chat.emoticon.AppSettings;
import app.scroll.EndlessScrollListener;
import app.scroll.FragmentListener;
import app.ui.theme.DisplayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telnovik.R;
import org.telnovik.gson.ChannelVideos;
import org.telnovik.gson.Chatters;
import org.telnovik.gson.TopClips;
import org.telnovik.gson.Video;
import org.telnovik.view.activity.MainActivity;
import org.telnovik.view.custom.FixedLinearLayoutManager;

/**
 * Needs a host activity that implements FragmentListener, and a Bundle of arguments set by the
 * caller before the dialog is shown.
 */
public class ChannelInfoFragment extends AppCompatDialogFragment {

    /**
     * Set in onAttach from the host activity. It is the only way this dialog reports a live-link
     * tap or a chat pause or resume back to the host.
     */
    private FragmentListener listener;

    private RecyclerView profileList;

    private ListView userList;
    private ViewGroup userInfoContainer;
    private TextView totalUsersText;
    private TextView followersText;
    private RelativeLayout usersLoadingPanel;
    private RelativeLayout profileLoadingPanel;

    private ProgressBar pastLoading;
    private ProgressBar highlightsLoading;
    private ProgressBar clipsLoading;

    /**
     * Created once in setupVideoLists and setupUserList, and then kept. Their null state is the
     * signal those methods use to decide whether the views still need wiring.
     */
    private VideoListAdapter pastAdapter;
    private VideoListAdapter highlightsAdapter;
    private ClipListAdapter clipsAdapter;
    private ProfilePanelAdapter panelAdapter;
    private UserListAdapter userAdapter;

    /**
     * Each one is bound to the layout manager of its horizontal list. Reaching the end of a list
     * calls onLoadMore, which asks for the next page.
     */
    private EndlessScrollListener pastScrollListener;
    private EndlessScrollListener highlightsScrollListener;
    private EndlessScrollListener clipsScrollListener;

    private SearchView searchView;

    /**
     * Only fields marked with the Expose annotation are filled, so the ChannelVideos, TopClips and
     * Chatters models take from a reply only what they annotate.
     */
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * -1 means no reply yet. Each video reply raises the total to the largest value seen and never
     * lowers it. A total of exactly 0 is what triggers the "nothing here" toast.
     */
    private Long pastTotal = -1L;
    private Long highlightsTotal = -1L;
    private Long clipsTotal = -1L;

    /**
     * Page indexes, not item counts: the load methods multiply them by 10. Page 0 asks for items 0
     * to 9, and page 2 asks for items 20 to 29.
     */
    private int pastOffset = 0;
    private int highlightsOffset = 0;
    private int clipsOffset = 0;
    // paging cursor of the clips request
    private String clipsCursor = "";
    /**
     * Written by the lookup chain in onCreateView: accountId is the logged-in account and userId
     * is the viewed channel. Both are read by the follow button, so a tap before the chain
     * finishes sends whatever is stored at that moment.
     */
    private String accountId;
    private String userId;
    /**
     * Reflects the follow state last shown on the button. It chooses between the unfollow path and
     * the follow path on a tap.
     */
    private boolean following = false;
    /**
     * Counts taps on the button while following. It is raised once on the first tap, and nothing
     * in this class resets it, so every later tap while following goes straight to the unfollow
     * request.
     */
    private int tapCount = 0;

    /**
     * Kinds a profile panel can have. The panel loader keeps only panels whose kind maps to
     * something other than UNKNOWN.
     */
    public enum LinkKind {
        DEFAULT("default"),
        UNKNOWN("unknown");


        public final String label;

        LinkKind(String label) {
            this.label = label;
        }

        private String getLabel(){
            return label;
        }

        /**
         * Delegates to findByLabel, so the same case-insensitive matching and UNKNOWN fallback
         * apply.
         */
        public static LinkKind fromString(String text) {
            return findByLabel(text);
        }


        /**
         * Compares the text against each constant's label, ignoring case, and returns the first
         * match. For example "Default" gives DEFAULT. Any text with no match, including the empty
         * default the loader passes and null (which equalsIgnoreCase rejects), gives UNKNOWN.
         */
        public static LinkKind findByLabel(String label) {
            LinkKind match = UNKNOWN;
            for (LinkKind kind : values()) {
                if (kind.getLabel().equalsIgnoreCase(label)) {
                    match = kind;
                    break;
                }
            }
            return match;
        }

    }

    /**
     * One profile panel built from the panels reply. The four public strings go to
     * ProfilePanelAdapter. The order and kind are used only for filtering and sorting before that.
     */
    public static class ChannelLinkInfo {

        public String title;
        public String description;
        public String image;
        public String link;
        private int displayOrder;
        private LinkKind kind;

        /**
         * Static accessors that take the instance as their first argument. Each setter stores the
         * value and returns it as read back from the instance.
         */
        public static LinkKind setKind(ChannelLinkInfo instance, LinkKind kind) {
            instance.kind = kind;
            return instance.kind;
        }

        public static LinkKind getKind(ChannelLinkInfo instance) {
            return instance.kind;
        }

        public static int setDisplayOrder(ChannelLinkInfo instance, int displayOrder) {
            instance.displayOrder = displayOrder;
            return instance.displayOrder;
        }

        public static int getDisplayOrder(ChannelLinkInfo instance) {
            return instance.displayOrder;
        }


        public ChannelLinkInfo() {
        }
    }

    /**
     * Sets no arguments. onCreateView reads the keys "Logo", "Name", "DisplayName" and "isLive"
     * from getArguments(), so the caller must attach that Bundle before the dialog is shown.
     */
    public static ChannelInfoFragment newInstance() {
        ChannelInfoFragment fragment = new ChannelInfoFragment();
        return fragment;
    }

    public ChannelInfoFragment() {
    }

    /**
     * Any exception thrown by the superclass here is caught and dropped, so the lifecycle goes on
     * without it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception re) {
        }
    }

    /**
     * The cast makes a missing FragmentListener fail early, while attaching, with a
     * ClassCastException whose message names the host activity. Without it the failure would come
     * later, on the first tap that uses the listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            listener = (FragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    /**
     * Builds the header and three page views, hooks up every tap action, starts the follow-state
     * lookup, and finally loads all three pages once. Views captured by the click and network
     * callbacks are final locals of this method.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = (LinearLayout) inflater.inflate(R.layout.channel_info_fragment, container, false);

        LinearLayout mainHeader = ((LinearLayout) v.findViewById(R.id.main_header));
        LinearLayout mainHeader2 = ((LinearLayout) v.findViewById(R.id.main_header2));
        mainHeader.setBackgroundColor(AppSettings.getInstance(getActivity()).getThemeColor());
        mainHeader2.setBackgroundColor(AppSettings.getInstance(getActivity()).getThemeColor());

        // Each page is inflated here and handed to StaticPagerAdapter. The list order fixes the
        // page indexes used below: 0 is the profile page, 1 the user list and 2 the videos page.
        final View profileView = inflater.inflate(R.layout.twitch_profile_fragment, container, false);
        final View userListView = inflater.inflate(R.layout.user_list_fragment, container, false);
        final View highlightsView = inflater.inflate(R.layout.previous_hightlights_fragment, container, false);

        final ArrayList<View> views = new ArrayList<View>();
        views.add(profileView);
        views.add(userListView);
        views.add(highlightsView);

        final ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
        pager.setAdapter(new StaticPagerAdapter(views));

        // Icon edge size in pixels for the header links. For example, 28 dp on a screen with
        // density 2.0 becomes 56 px.
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());

        Bundle args = getArguments();

        // Logo may be null, in which case no image is loaded. Name is the channel login used by
        // every request and by the pause and follow actions.
        final String logo = args.getString("Logo");
        final String name = args.getString("Name");
        String displayName = args.getString("DisplayName");
        final boolean isLive = args.getBoolean("isLive");
        final ImageView logoHolder = (ImageView) v.findViewById(R.id.user_profile_logo);
        // The logo reacts only when the channel is live. It then closes the dialog and sends the
        // same "channel_info_live_link" event as the live link.
        logoHolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(isLive) {
                    dismissAllowingStateLoss();
                    listener.onFragmentInteraction(
                            "channel_info_live_link",
                            "");
                }
            }

        });
        // Both dimensions are 165 dp, so Glide scales the logo into a square box with fitCenter.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 165, getActivity().getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 165, getActivity().getResources().getDisplayMetrics());

        if (logo != null) {
            // Skips the memory cache and decodes to RGB_565, which uses 2 bytes per pixel instead
            // of 4. The placeholder shows until the image arrives.
            Glide.with(getActivity()).load(logo)
                    .apply(new RequestOptions().override(width, height).fitCenter().skipMemoryCache(true).format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                            .placeholder(R.drawable.profile_icon_placeholder))
                    .into(logoHolder);
        }

        final TextView profileLink = ((TextView) v.findViewById(R.id.profile_link));
        Drawable drawable = getResources().getDrawable(R.drawable.ic_info_white_36dp);
        drawable.setBounds(0, 0, iconSize, iconSize);
        profileLink.setCompoundDrawables(drawable, null, null, null);
        // Switches to page 0 and calls setupProfile again. Since panelAdapter already exists, that
        // call only fetches the panels again.
        profileLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0);
                setupProfile(profileView, name);
            }
        });

        final TextView userLink = ((TextView) v.findViewById(R.id.users_link));
        Drawable drawable2 = getResources().getDrawable(R.drawable.ic_person_white_36dp);
        drawable2.setBounds(0, 0, iconSize, iconSize);
        userLink.setCompoundDrawables(drawable2, null, null, null);
        // Switches to page 1 and calls setupUserList again, which fetches the follower count and
        // chatter list again. The adapter is replaced when the chatters arrive.
        userLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
                setupUserList(userListView, name);
            }
        });

        // Stays hidden until the lookup chain below knows the follow state. If any step of that
        // chain fails, the button stays hidden.
        final TextView followUnfollow = ((TextView) v.findViewById(R.id.follow_unfollow));
        followUnfollow.setVisibility(View.GONE);

        final ImageView pauseChat = ((ImageView) v.findViewById(R.id.pause_chat));
        // The listener gets the channel in "#name" form. The toast is shown only while the
        // activity is alive, and any error it raises is dropped.
        pauseChat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.setChatPaused(
                        true,
                        "#" + name);
                try {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.chat_paused), Toast.LENGTH_LONG, 4);
                    }
                } catch (Exception re) {
                }
            }
        });


        final ImageView playChat = (ImageView) v.findViewById(R.id.play_chat);
        // Mirror of the pause action, with false to resume the chat and its own toast text.
        playChat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.setChatPaused(
                        false,
                        "#" + name);
                try {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.chat_playing), Toast.LENGTH_LONG, 4);
                    }
                } catch (Exception re) {
                }
            }
        });
        followUnfollow.setVisibility(View.GONE);

        // Three calls run in a chain, each started from the previous callback. The first reads the
        // logged-in account's id into the field accountId. The second reads the viewed channel's
        // id into the field userId. The third checks follow status with both. Every later follow
        // and unfollow call passes them in that same order. If any step fails, the follow button
        // stays hidden.
        HttpRequests.getUsersByLogin(AppSettings.getInstance(getActivity()).getUserName(), new HttpRequests.ResponseCallback() {

            @Override
            public void onResponse(final Response response) {
                try {
                    // Takes the "_id" of the first entry in the "users" array. An empty array
                    // throws, which ends the chain here with the button hidden.
                    JSONObject root = new JSONObject(response.body().string());
                    JSONObject users = root.getJSONArray("users").getJSONObject(0);
                    accountId = users.getString("_id");
                    if (accountId != null) {
                        HttpRequests.getUsersByLogin(name, new HttpRequests.ResponseCallback() {

                            @Override
                            public void onResponse(final Response response) {
                                try {
                                    JSONObject root = new JSONObject(response.body().string());
                                    JSONObject users = root.getJSONArray("users").getJSONObject(0);
                                    userId = users.getString("_id");
                                    if (userId != null) {

                                     // The account id goes before the channel id, with the saved
                                     // token after them. The follow and unfollow requests take
                                     // them in the same order.
                                     HttpRequests.sendFormattedTwo(accountId, userId, AppSettings.getInstance(getActivity()).getToken(), new HttpRequests.ResponseCallback() {

                                            @Override
                                            public void onResponse(final Response response) {
                                                try {
                                                    // A body containing "Not Found" is read as not
                                                    // following. Any other body is read as following,
                                                    // and the button then offers unfollow with the
                                                    // heart-off icon.
                                                    if (!response.body().string().contains("Not Found")) {
                                                        // The button and the following flag are changed only
                                                        // inside runnables posted to the main thread, since
                                                        // the views must be touched there.
                                                        AppExecutors.mainThread().execute(new Runnable() {
                                                            public void run() {
                                                                try {
                                                                    followUnfollow.setText(getActivity().getString(R.string.channel_popup_menu_unfollow));
                                                                    Drawable follow = getResources().getDrawable(R.drawable.ic_heart_off_white_36dp);
                                                                    follow.setBounds(0, 0, iconSize, iconSize);
                                                                    followUnfollow.setCompoundDrawables(follow, null, null, null);
                                                                    following = true;
                                                                    followUnfollow.setVisibility(View.VISIBLE);
                                                                } catch (Exception re) {
                                                                }
                                                            }
                                                        });
                                                    } else     AppExecutors.mainThread().execute(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                followUnfollow.setText(getActivity().getString(R.string.channel_popup_menu_follow));
                                                                Drawable unfollow = getResources().getDrawable(R.drawable.ic_favorite_white_36dp);
                                                                unfollow.setBounds(0, 0, iconSize, iconSize);
                                                                followUnfollow.setCompoundDrawables(unfollow, null, null, null);
                                                                following = false;
                                                                followUnfollow.setVisibility(View.VISIBLE);
                                                            } catch (Exception re) {
                                                            }
                                                        }
                                                    });
                                                } catch (Exception re) {
                                                }
                                                // Called after the body has been read, whether or
                                                // not the parsing above succeeded.
                                                response.close();
                                            }
                                            // When this request fails, the button still appears,
                                            // in its follow state.
                                            @Override
                                            public void onFailure(IOException e) {
                                                AppExecutors.mainThread().execute(new Runnable() {
                                                    public void run() {
                                                        try {
                                                            followUnfollow.setText(getActivity().getString(R.string.channel_popup_menu_follow));
                                                            Drawable unfollow = getResources().getDrawable(R.drawable.ic_favorite_white_36dp);
                                                            unfollow.setBounds(0, 0, iconSize, iconSize);
                                                            followUnfollow.setCompoundDrawables(unfollow, null, null, null);
                                                            following = false;
                                                            followUnfollow.setVisibility(View.VISIBLE);
                                                        } catch (Exception re) {
                                                        }
                                                    }
                                                });
                                            }
                                        },getActivity());
                                    }
                                } catch (Exception ee) {
                                }
                                response.close();
                            }

                            @Override
                            public void onFailure(IOException e) {
                            }
                        },getActivity());
                    }
                } catch (Exception ee) {
                }
                response.close();
            }

            @Override
            public void onFailure(IOException e) {
            }
        },getActivity());

        // Reads following, tapCount, accountId and userId at the moment of the tap.
        followUnfollow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (following) {
                    // unfollowing needs a second tap
                    if (tapCount == 0) {
                        try {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.double_tap_unfollow), Toast.LENGTH_SHORT, 2);
                            }
                        } catch (Exception re) {
                        }
                        tapCount++;

                    } else {
                        // false asks to unfollow, and true (below) asks to follow. Success updates
                        // MainActivity.followedChannels and flips the button to the opposite
                        // state.
                        HttpRequests.sendTaggedConditional(accountId, userId, AppSettings.getInstance(getActivity()).getToken(), false, new HttpRequests.ResponseCallback() {

                            @Override
                            public void onResponse(final Response response) {
                                // Nothing changes if the dialog has been detached by the time the
                                // reply arrives, and in that case the response is not closed here.
                                if (response != null && isAdded()) {
                                    try {
                                        AppExecutors.mainThread().execute(new Runnable() {
                                            public void run() {
                                                try {
                                                    MainActivity.followedChannels.remove(name);
                                                    followUnfollow.setText(getActivity().getString(R.string.channel_popup_menu_follow));
                                                    Drawable unfollow = getResources().getDrawable(R.drawable.ic_favorite_white_36dp);
                                                    unfollow.setBounds(0, 0, iconSize, iconSize);
                                                    followUnfollow.setCompoundDrawables(unfollow, null, null, null);
                                                    following = false;
                                                } catch (Exception re) {
                                                }
                                            }
                                        });
                                    } catch (Exception re) {
                                    }
                                    response.close();
                                }
                            }
                            @Override
                            public void onFailure(IOException e) {
                                // A failure whose message contains "No Content" is handled exactly
                                // like a successful unfollow. Every other failure leaves the
                                // button unchanged.
                                if (e.toString().contains("No Content")) {
                                    if (isAdded()) {
                                        try {
                                            AppExecutors.mainThread().execute(new Runnable() {
                                                public void run() {
                                                    try {
                                                        MainActivity.followedChannels.remove(name);
                                                        followUnfollow.setText(getActivity().getString(R.string.channel_popup_menu_follow));
                                                        Drawable unfollow = getResources().getDrawable(R.drawable.ic_favorite_white_36dp);
                                                        unfollow.setBounds(0, 0, iconSize, iconSize);
                                                        followUnfollow.setCompoundDrawables(unfollow, null, null, null);
                                                        following = false;
                                                    } catch (Exception re) {
                                                    }
                                                }
                                            });
                                        } catch (Exception re) {
                                        }
                                    }
                                }
                            }
                        },getActivity());
                    }
                } else {
                    // Following is offered only when the channel login differs, ignoring case,
                    // from the logged-in user name. Otherwise a toast is shown and nothing is
                    // sent.
                    if (!AppSettings.getInstance(getActivity()).getUserName().equalsIgnoreCase(name)) {
                        HttpRequests.sendTaggedConditional(accountId, userId, AppSettings.getInstance(getActivity()).getToken(), true, new HttpRequests.ResponseCallback() {

                            @Override
                            public void onResponse(final Response response) {
                                if (response != null && isAdded()) {
                                    try {
                                        AppExecutors.mainThread().execute(new Runnable() {
                                            public void run() {
                                                try {
                                                    MainActivity.followedChannels.add(name);
                                                    followUnfollow.setText(getActivity().getString(R.string.channel_popup_menu_unfollow));
                                                    Drawable follow = getResources().getDrawable(R.drawable.ic_heart_off_white_36dp);
                                                    follow.setBounds(0, 0, iconSize, iconSize);
                                                    followUnfollow.setCompoundDrawables(follow, null, null, null);
                                                    following = true;
                                                } catch (Exception re) {
                                                }
                                            }
                                        });
                                        // Closed right after the UI update is posted, not after it
                                        // runs, because the runnable does not read the response.
                                        response.close();
                                    } catch (Exception re) {
                                    }
                                }
                            }

                            @Override
                            public void onFailure(IOException e) {
                            }
                        },getActivity());
                    } else {
                        try {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.follow_self_check), Toast.LENGTH_SHORT, 2);
                            }
                        } catch (Exception re) {
                        }
                    }
                }
            }
        });

        TextView videosLink = ((TextView) v.findViewById(R.id.videos_link_t));
        Drawable drawable3 = getResources().getDrawable(R.drawable.ic_video_library_white_36dp);
        drawable3.setBounds(0, 0, iconSize, iconSize);
        videosLink.setCompoundDrawables(drawable3, null, null, null);
        // Switches to page 2 and calls setupVideoLists, which empties all three lists and loads
        // page 0 of each again.
        videosLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pager.setCurrentItem(2);
                setupVideoLists(highlightsView, name);
            }
        });


        final TextView liveIcon = (TextView) v.findViewById(R.id.live_icon);
        final TextView liveLink = (TextView) v.findViewById(R.id.live_link);

        // The live badge and link appear only when the "isLive" argument is true. Otherwise both
        // are removed from the layout with GONE.
        if (isLive) {
            liveIcon.setVisibility(View.VISIBLE);
            Drawable icon = getResources().getDrawable(R.drawable.live_play_arrow);
            // The play arrow uses half the header icon size, for example 28 px when iconSize is 56
            // px.
            int playIconSize = iconSize / 2;
            icon.setBounds(0, 0, playIconSize, playIconSize);
            liveLink.setCompoundDrawables(null, null, icon, null);
            liveIcon.setPadding(
                    DisplayUtils.dpToPx(getActivity(), 16),
                    DisplayUtils.dpToPx(getActivity(), 5),
                    DisplayUtils.dpToPx(getActivity(), 16),
                    DisplayUtils.dpToPx(getActivity(), 5));
            liveLink.setPadding(
                    DisplayUtils.dpToPx(getActivity(), 16),
                    0,
                    DisplayUtils.dpToPx(getActivity(), 16),
                    0);

            liveLink.setVisibility(View.VISIBLE);
            liveLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                    listener.onFragmentInteraction(
                            "channel_info_live_link",
                            "");
                }
            });
        } else {
            liveIcon.setVisibility(View.GONE);
            liveLink.setVisibility(View.GONE);
        }

        // MainActivity.showVideosOnly opens the dialog straight on the videos page with both
        // headers hidden. Both destroy callbacks clear the flag, so it applies to one showing
        // only.
        if (MainActivity.showVideosOnly) {
            mainHeader.setVisibility(View.GONE);
            mainHeader2.setVisibility(View.GONE);
            pager.setCurrentItem(2);
        } else {
            mainHeader.setVisibility(View.VISIBLE);
            mainHeader2.setVisibility(View.VISIBLE);
        }
        // All three pages start loading at once, whichever page is visible.
        setupProfile(profileView, name);
        setupUserList(userListView, name);
        setupVideoLists(highlightsView, name);

        return v;
    }

    /**
     * Clears the static flag here and in onDestroyView, so whichever runs first leaves it false
     * for the next dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MainActivity.showVideosOnly = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity.showVideosOnly = false;
    }

    /**
     * A video was picked in one of the lists: the dialog closes so the host can play it.
     */
    public void onVideoSelected() {
        dismissAllowingStateLoss();
    }

    /**
     * Stretches the dialog window to fill the screen once it is showing. Any exception, for
     * example from a window that is not ready, is dropped.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception re) {
        }
    }

    /**
     * Wires the three horizontal lists on the first call, then always resets paging and requests
     * the first page of each list. Calling it again therefore reloads all three lists from the
     * start.
     */
    private void setupVideoLists(View v, final String channel) {
        final LinearLayout bg;
        final RecyclerView pastBroadcastsList;
        final RecyclerView highlightsList;
        final RecyclerView clipsList;
        // Wiring happens only while one of the three adapters is still null. Later calls reuse the
        // same adapters and listeners and skip this block.
        if (pastAdapter == null || highlightsAdapter == null || clipsAdapter == null) {

            bg = (LinearLayout) v.findViewById(R.id.view_bg);

            pastBroadcastsList = (RecyclerView) v.findViewById(R.id.past_broadcasts_recyclerview);
            highlightsList = (RecyclerView) v.findViewById(R.id.highlights_recyclerview);
            clipsList = (RecyclerView) v.findViewById(R.id.clips_recyclerview);

            highlightsLoading = (ProgressBar) v.findViewById(R.id.highlights_loading);
            pastLoading = (ProgressBar) v.findViewById(R.id.past_loading);
            clipsLoading = (ProgressBar) v.findViewById(R.id.clips_loading);
            // Tints the three spinners solid white. All of them start visible and are hidden by
            // the first reply or failure of their list.
            highlightsLoading.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN);
            pastLoading.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN);
            clipsLoading.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN);
            highlightsLoading.setVisibility(View.VISIBLE);
            pastLoading.setVisibility(View.VISIBLE);
            clipsLoading.setVisibility(View.VISIBLE);

            FixedLinearLayoutManager pastBroadcastsLayoutManager = new FixedLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL,false);
            FixedLinearLayoutManager highlightsLayoutManager = new FixedLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL,false);
            FixedLinearLayoutManager clipsLayoutManager = new FixedLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL,false);
            highlightsList.setLayoutManager(highlightsLayoutManager);
            pastBroadcastsList.setLayoutManager(pastBroadcastsLayoutManager);
            clipsList.setLayoutManager(clipsLayoutManager);
            // The video adapters get both the host listener and this fragment. That lets them
            // reach onVideoSelected, which closes the dialog when a video is picked.
            pastAdapter = new VideoListAdapter(getActivity(), channel, listener, this);
            pastBroadcastsList.setAdapter(pastAdapter);
            highlightsAdapter = new VideoListAdapter(getActivity(), channel, listener, this);
            highlightsList.setAdapter(highlightsAdapter);
            clipsAdapter = new ClipListAdapter(getActivity(), channel);
            clipsList.setAdapter(clipsAdapter);
            // Advances the page index before loading, so the first scroll load asks for page 1,
            // meaning items 10 to 19.
            pastScrollListener = new EndlessScrollListener(pastBroadcastsLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    pastOffset++;
                    loadPastBroadcasts(pastOffset, channel);
                }
            };
            highlightsScrollListener = new EndlessScrollListener(highlightsLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    highlightsOffset++;
                    loadHighlights(highlightsOffset, channel);
                }
            };
            clipsScrollListener = new EndlessScrollListener(clipsLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // An empty cursor after the first page: the last clips have come.
                    if (clipsCursor.isEmpty()) return;
                    loadClips(channel);
                }
            };
            pastBroadcastsList.addOnScrollListener(pastScrollListener);
            highlightsList.addOnScrollListener(highlightsScrollListener);
            clipsList.addOnScrollListener(clipsScrollListener);
        }

        // Offsets return to 0 and the clips cursor to its empty start before the first pages are
        // requested, so those responses redraw their lists instead of inserting ranges.
        pastOffset = 0;
        highlightsOffset = 0;
        clipsCursor = "";
        // The adapters and the scroll listeners' internal indices are both cleared. If the
        // listeners kept their old counts, they would not ask for new pages at the right points.
        pastAdapter.clearVideos();
        highlightsAdapter.clearVideos();
        clipsAdapter.clearClips();
        pastScrollListener.resetIndices();
        highlightsScrollListener.resetIndices();
        clipsScrollListener.resetIndices();

        loadPastBroadcasts(pastOffset, channel);
        loadHighlights(highlightsOffset, channel);
        loadClips(channel);
    }


    /**
     * Resolves the channel login to its "_id", then asks sendWithCounts for 10 items starting at
     * offset times 10. The items are filtered and appended on the main thread. Failures of either
     * request only hide the spinner.
     */
    private void loadPastBroadcasts(final int offset, final String channel) {
        HttpRequests.getUsersByLogin(channel, new HttpRequests.ResponseCallback() {

            @Override
            public void onResponse(final Response response) {
                try {
                    JSONObject root = new JSONObject(response.body().string());
                    JSONObject users = root.getJSONArray("users").getJSONObject(0);
                    String channelId = users.getString("_id");
                    if (channelId != null) {
                        HttpRequests.sendWithCounts(channelId, offset * 10, 10, new HttpRequests.ResponseCallback() {

                            @Override
                            public void onResponse(final Response response) {
                                try {
                                    InputStream is = response.body().byteStream();
                                    // The body is read as a UTF-8 stream straight into
                                    // ChannelVideos, without building a string first.
                                    final ChannelVideos test = gson.fromJson(new InputStreamReader(is, "UTF-8"), ChannelVideos.class);
                                    if (pastTotal < test.total) {
                                        pastTotal = test.total;
                                    }
                                    final List<Video> vN = new ArrayList<Video>();
                                    // Keeps only entries whose id is non-empty and does not start
                                    // with 'c' or 'C'. For example "v123" is kept and "c123" is
                                    // dropped.
                                    for (Video video : test.videos) {
                                        if (!TextUtils.isEmpty(video.id) && video.id.charAt(0) != 'c' && video.id.charAt(0) != 'C') {
                                            vN.add(video);
                                        }
                                    }
                                    if (isAdded()) {
                                        AppExecutors.mainThread().execute(new Runnable() {
                                            public void run() {
                                                try {
                                                    // The toast appears only when the largest total seen
                                                    // is exactly 0. The spinner is hidden and the items
                                                    // are appended whether or not the toast is shown.
                                                    if (pastTotal == 0) {
                                                        if (getActivity() != null && !getActivity().isFinishing()) {
                                                            MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.nothing_here), Toast.LENGTH_SHORT, 4);
                                                        }
                                                    }
                                                } catch (Exception re) {
                                                }
                                                pastLoading.setVisibility(View.GONE);
                                                pastAdapter.addVideos(vN);
                                                // On later pages, only the new range is announced.
                                                // For example, with 25 items after adding 5, the
                                                // inserted range starts at 25 - 5 = 20. On page 0,
                                                // or when nothing was kept, the whole list is
                                                // redrawn instead.
                                                if (vN.size() > 0 && pastOffset > 0) {
                                                    pastAdapter.notifyItemRangeInserted(pastAdapter.getItemCount() - vN.size(), vN.size());
                                                } else {
                                                    pastAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception re) {
                                }
                                response.close();
                            }

                            @Override
                            public void onFailure(IOException e) {
                                // Hides the spinner so it does not spin forever. The items already
                                // shown stay as they are.
                                if (isAdded()) {
                                    AppExecutors.mainThread().execute(new Runnable() {
                                        public void run() {
                                            pastLoading.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                        }, getActivity());
                    }
                }catch(Exception e){
                }
                response.close();
            }

            @Override
            public void onFailure(IOException e) {
                if (isAdded()) {
                    AppExecutors.mainThread().execute(new Runnable() {
                        public void run() {
                            pastLoading.setVisibility(View.GONE);
                        }
                    });
                }
            }
        },getActivity());
    }

    /**
     * Requests up to 30 clips for the channel. Paging follows the cursor in clipsCursor, not an
     * offset. The first request sends the empty starting value. Each response replaces the cursor,
     * and on failure it is left unchanged.
     */
    private void loadClips(String channel) {
        // Asks for 30 clips per page, with the current cursor and the channel name.
        HttpRequests.sendConditionalName( clipsCursor, 30, channel, new HttpRequests.ResponseCallback() {

            @Override
            public void onResponse(final Response response) {
                try {

                    InputStream is = response.body().byteStream();
                    final TopClips test = gson.fromJson(new InputStreamReader(is, "UTF-8"), TopClips.class);
                    // Stored on the network callback before the UI post. The next onLoadMore
                    // therefore sees the new cursor, and an empty one stops further loads.
                    clipsCursor = test.cursor;
                    if (getActivity() != null && isAdded()) {
                        AppExecutors.mainThread().execute(new Runnable() {
                            public void run() {
                                clipsAdapter.addClips(test.clips);
                                clipsLoading.setVisibility(View.GONE);
                                // The range starts where the new clips begin. For example, with 60
                                // clips after adding 30, it starts at 30. An empty page redraws
                                // the whole list instead.
                                if (test.clips.size() > 0) {
                                    clipsAdapter.notifyItemRangeInserted(clipsAdapter.getItemCount() - test.clips.size(), test.clips.size());
                                } else {
                                    clipsAdapter.notifyDataSetChanged();
                                }

                            }
                        });
                    }
                    // The stream is closed here and the response after it. An error from close is
                    // dropped, so response.close() still runs.
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
                response.close();
            }

            @Override
            public void onFailure(IOException e) {
                // Shows a "loading failed" toast and hides the clips spinner. The cursor stays as
                // it was, so a later scroll asks for the same page again.
                if(getActivity()!=null && isAdded()) {
                    AppExecutors.mainThread().execute(new Runnable() {
                        public void run() {
                            try {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.loading_fail), Toast.LENGTH_SHORT, 3);
                                }
                            } catch (Exception re) {
                            }
                            clipsLoading.setVisibility(View.GONE);
                        }
                    });
                }
            }
        },getActivity());
    }

    /**
     * Wires the search box and counters on the first call. On every call it then sends two
     * independent requests: one for the follower count and one for the chatter list.
     */
    private void setupUserList(View v, final String channel) {
        final LinearLayout bg;
        // userAdapter is assigned only when chatters arrive, so if the first chatter request
        // fails, the next call wires these views again.
        if (userAdapter == null) {

            userList = (ListView) v.findViewById(R.id.user_list);
            bg = (LinearLayout) v.findViewById(R.id.view_bg);

            userInfoContainer = (ViewGroup) v.findViewById(R.id.total_number_of_users_info_container);
            totalUsersText = (TextView) v.findViewById(R.id.total_number_of_users);
            followersText = (TextView) v.findViewById(R.id.total_number_of_followers);
            searchView = (SearchView) v.findViewById(R.id.search_view);
            usersLoadingPanel = (RelativeLayout) v.findViewById(R.id.loading_panel);
            ProgressBar followerProgress = (ProgressBar) v.findViewById(R.id.loading_progress_user);
            // The search box stays hidden and the loading panel visible until a chatter list has
            // been built.
            searchView.setVisibility(View.GONE);
            usersLoadingPanel.setVisibility(View.VISIBLE);

            // The search view's internal icons and text are found by their androidx ids and tinted
            // white. Each one is skipped if it is not found.
            ImageView magImage = (ImageView) searchView.findViewById(R.id.search_mag_icon);
            ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_go_btn);
            ImageView clearButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
            AutoCompleteTextView searchTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

            if (searchTextView != null) {
                searchTextView.setHintTextColor(Color.WHITE);
                searchTextView.setTextColor(Color.WHITE);
            }

            if (magImage != null && searchButton != null && clearButton != null) {
                Drawable searchIcon = magImage.getDrawable();
                Drawable searchButtonIcon = searchButton.getDrawable();
                Drawable clearIcon = clearButton.getDrawable();
                if (searchIcon != null && searchButtonIcon != null && clearIcon != null) {
                    searchIcon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    magImage.setImageDrawable(searchIcon);
                    searchButtonIcon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    searchButton.setImageDrawable(searchButtonIcon);
                    clearIcon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    clearButton.setImageDrawable(clearIcon);
                }
            }

            totalUsersText.setTextColor(getActivity().getResources().getColor(R.color.white));
            followersText.setTextColor(getActivity().getResources().getColor(R.color.white));
            followerProgress.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Resolves the channel's "_id" by login, then reads the "followers" field of the channel
        // record. It is shown as text exactly as returned.
        HttpRequests.getUsersByLogin(channel, new HttpRequests.ResponseCallback() {

            @Override
            public void onResponse(final Response response) {
                try {
                    JSONObject root = new JSONObject(response.body().string());
                    JSONObject users = root.getJSONArray("users").getJSONObject(0);
                    String channelId = users.getString("_id");
                    if (channelId != null) {
                        HttpRequests.getChannelById(channelId, new HttpRequests.ResponseCallback() {

                            @Override
                            public void onResponse(final Response response) {
                                try {
                                    JSONObject root = new JSONObject(response.body().string());
                                    final String followsC = root.getString("followers");

                                    AppExecutors.mainThread().execute(new Runnable() {
                                        public void run() {
                                            // Checked on the main thread, when the runnable runs,
                                            // because the dialog may have been detached after the
                                            // reply was read.
                                            if(followsC!=null && isAdded() && followersText!=null) {
                                                followersText.setText(followsC);
                                            }
                                        }
                                    });
                                } catch (Exception ee) {
                                }
                                response.close();
                            }

                            @Override
                            public void onFailure(IOException e) {
                            }
                        },getActivity());
                    }
                } catch (Exception ee) {
                }
                response.close();
            }

            @Override
            public void onFailure(IOException e) {
            }
        },getActivity());


        // Chatter data arrives as counts and per-role name lists, parsed into Chatters. Any
        // parsing error hides the loading panel and leaves the previous list in place.
        HttpRequests.sendLowerCase(channel, new HttpRequests.ResponseCallback() {

            @Override
            public void onResponse(final Response response) {
                try {

                    InputStream is = response.body().byteStream();
                    final Chatters test = gson.fromJson(new InputStreamReader(is, "UTF-8"), Chatters.class);

                    final String chatterC = String.valueOf(test.chatterCount);
                    final ArrayList<String> chatters = new ArrayList<String>();
                    if (chatterC != null) {

                        if (test.chatters != null) {

                            // The list is flat: a heading string for each role, followed by its
                            // names or by a "none" string. For example, with no broadcaster it
                            // holds the broadcaster heading and then the "nobroadcaster" text.
                            chatters.add(getString(R.string.broadcaster));
                            if (test.chatters.broadcaster.size() < 1) {
                                chatters.add(getString(R.string.nobroadcaster));
                            } else {
                                chatters.addAll(test.chatters.broadcaster);
                            }

                            chatters.add(getString(R.string.mods));
                            if (test.chatters.moderators.size() < 1) {
                                chatters.add(getString(R.string.nomods));
                            } else {
                                chatters.addAll(test.chatters.moderators);
                            }

                            chatters.add(getString(R.string.staff));
                            if (test.chatters.staff.size() < 1) {
                                chatters.add(getString(R.string.nostaff));
                            } else {
                                chatters.addAll(test.chatters.staff);
                            }

                            chatters.add(getString(R.string.admins));
                            if (test.chatters.admins.size() < 1) {
                                chatters.add(getString(R.string.noadmins));
                            } else {
                                chatters.addAll(test.chatters.admins);
                            }

                            // Global mods reuse the same "none" string as moderators.
                            chatters.add(getString(R.string.globalmods));

                            if (test.chatters.globalMods.size() < 1) {
                                chatters.add(getString(R.string.nomods));
                            } else {
                                chatters.addAll(test.chatters.globalMods);
                            }

                            chatters.add(getString(R.string.viewers));
                            if (test.chatters.viewers.size() < 1) {
                                chatters.add(getString(R.string.noviewers));
                            } else {
                                // VIPs are listed under the viewers heading only when there is at
                                // least one viewer. The blank " " entry that follows separates
                                // them from the plain viewers.
                                if (test.chatters.vips != null && test.chatters.vips.size() > 0) {
                                    chatters.add(getString(R.string.vip));
                                    chatters.addAll(test.chatters.vips);
                                    chatters.add(" ");
                                }
                                chatters.addAll(test.chatters.viewers);
                            }
                            if (isAdded()) {
                                AppExecutors.mainThread().execute(new Runnable() {
                                    public void run() {
                                        // A new adapter replaces the previous one on every reply,
                                        // and the search listener is set again to use it.
                                        userAdapter = new UserListAdapter(chatters, getActivity());
                                        userList.setAdapter(userAdapter);

                                        searchView.setVisibility(View.VISIBLE);
                                        searchView.setSubmitButtonEnabled(true);
                                        searchView.setIconifiedByDefault(false);
                                        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                                            @Override
                                            public boolean onQueryTextChange(String newText) {
                                                // Filtering starts at three characters. For example
                                                // "ab" changes nothing, "abc" filters, and clearing
                                                // the text to empty passes null, which the adapter's
                                                // filter receives when the list is reset.
                                                if (newText.length() > 2) {
                                                    userAdapter.getFilter().filter(newText);
                                                } else if (newText.length() == 0) {
                                                    userAdapter.getFilter().filter(null);
                                                }
                                                return false;
                                            }

                                            @Override
                                            public boolean onQueryTextSubmit(String newText) {
                                                // Submitting follows the same three-character rule.
                                                // Returning false leaves the default SearchView
                                                // handling in place.
                                                if (newText.length() > 2) {
                                                    userAdapter.getFilter().filter(newText);
                                                }
                                                return false;
                                            }
                                        });
                                        userAdapter.notifyDataSetChanged();
                                        totalUsersText.setText(chatterC);
                                        userInfoContainer.setVisibility(View.VISIBLE);
                                        usersLoadingPanel.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    AppExecutors.mainThread().execute(new Runnable() {
                        public void run() {
                            usersLoadingPanel.setVisibility(View.GONE);
                        }
                    });
                }
                response.close();
            }

            @Override
            public void onFailure(IOException e) {
                AppExecutors.mainThread().execute(new Runnable() {
                    public void run() {
                        usersLoadingPanel.setVisibility(View.GONE);
                    }
                });
            }
        },getActivity());
    }
    /**
     * Works like loadPastBroadcasts, with highlightsOffset, highlightsTotal and highlightsAdapter,
     * and with sendWithCountsThird asking for 10 items from offset times 10.
     */
    private void loadHighlights(final int offset, final String channel) {
        HttpRequests.getUsersByLogin(channel, new HttpRequests.ResponseCallback() {

            @Override
            public void onResponse(final Response response) {
                try {
                    JSONObject root = new JSONObject(response.body().string());
                    JSONObject users = root.getJSONArray("users").getJSONObject(0);
                    String channelId = users.getString("_id");
                    if (channelId != null) {
                        HttpRequests.sendWithCountsThird(channelId, offset * 10, 10, new HttpRequests.ResponseCallback() {

                            @Override
                            public void onResponse(final Response response) {
                                try {
                                    InputStream is = response.body().byteStream();
                                    final ChannelVideos test = gson.fromJson(new InputStreamReader(is, "UTF-8"), ChannelVideos.class);
                                    // Keeps the largest total seen, so a later page reporting a
                                    // smaller total does not lower it.
                                    if (highlightsTotal < test.total) {
                                        highlightsTotal = test.total;
                                    }
                                    final List<Video> vN = new ArrayList<Video>();
                                    for (Video video : test.videos) {
                                        // Same id filter as the past broadcasts list: empty ids
                                        // and ids starting with 'c' or 'C' are dropped.
                                        if (!TextUtils.isEmpty(video.id) && video.id.charAt(0) != 'c' && video.id.charAt(0) != 'C') {
                                            vN.add(video);
                                        }
                                    }
                                    if (isAdded() && getActivity()!=null) {
                                        AppExecutors.mainThread().execute(new Runnable() {
                                            public void run() {
                                                try {
                                                    if (highlightsTotal == 0) {
                                                        if (getActivity() != null && !getActivity().isFinishing()) {
                                                            MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.nothing_here), Toast.LENGTH_SHORT, 4);
                                                        }
                                                    }
                                                } catch (Exception re) {
                                                }
                                                highlightsLoading.setVisibility(View.GONE);
                                                highlightsAdapter.addVideos(vN);
                                                // Announces only the new range after page 0. For
                                                // example, with 12 items after adding 2, the range
                                                // starts at 10. Otherwise the whole list is redrawn.
                                                if (vN.size() > 0 && highlightsOffset > 0) {
                                                    highlightsAdapter.notifyItemRangeInserted(highlightsAdapter.getItemCount() - vN.size(), vN.size());
                                                } else {
                                                    highlightsAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                }
                                response.close();
                            }

                            @Override
                            public void onFailure(IOException e) {
                                if (isAdded()) {
                                    AppExecutors.mainThread().execute(new Runnable() {
                                        public void run() {
                                            highlightsLoading.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                        }, getActivity());
                    }
                }catch(Exception e){
                }
                response.close();
            }

            @Override
            public void onFailure(IOException e) {
                if (isAdded()) {
                    AppExecutors.mainThread().execute(new Runnable() {
                        public void run() {
                            highlightsLoading.setVisibility(View.GONE);
                        }
                    });
                }
            }
        },getActivity());
    }
    /**
     * Checks the subscription and wires the panels list on the first call. Every call then fetches
     * and shows the channel's panels.
     */
    private void setupProfile(View v, final String channel) {
        final LinearLayout bg;
        final ProgressBar profileProgress;
        final TextView subscriberText;

        // The subscription check and the list wiring happen only while panelAdapter is null, which
        // is true only on the first call.
        if (panelAdapter == null) {
            subscriberText = (TextView) v.findViewById(R.id.subscribe);
            subscriberText.setVisibility(View.GONE);
            // This runs only on the first call, while panelAdapter is still null. It resolves
            // the logged-in account, then the viewed channel, then its broadcaster type, then the
            // subscription. The later three requests use blocking execute() calls, one after
            // another, inside this callback.
            HttpRequests.getUsersByLogin(AppSettings.getInstance(getActivity()).getUserName(), new HttpRequests.ResponseCallback() {

                @Override
                public void onResponse(Response response) {
                    try {
                        // This local userId is the logged-in account's id. It is a different
                        // variable from the field of the same name, which holds the viewed
                        // channel's id.
                        String userId = new JSONObject(response.body().string()).getJSONArray("users").getJSONObject(0).getString("_id");
                        if (userId != null) {

                            // Looks up the viewed channel by login, with the saved token as an
                            // OAuth Authorization header, plus the Accept and Client-ID headers.
                            Request request = new Request.Builder()
                                    .url(String.format("https://api.twitch.tv/kraken/users?login=%s", channel))
                                    .header("Authorization", "OAuth " + AppSettings.getInstance(getActivity()).getToken())
                                    .header("Accept", "application/vnd.twitchtv.v5+json")
                                    .header("Client-ID", HttpRequests.Hosts.clientId)
                                    .build();
                            // Try-with-resources closes each blocking response, even when parsing
                            // inside it throws.
                            try (Response response2 = HttpRequests.httpClient.newCall(request).execute()) {
                                if (response2.isSuccessful()) {
                                    try {
                                        String channelId = new JSONObject(response2.body().string()).getJSONArray("users").getJSONObject(0).getString("_id");
                                        if (channelId != null) {
                                            request = new Request.Builder()
                                                    .url(String.format("https://api.twitch.tv/v5/channels/%s", channelId))
                                                    .header("Authorization", "OAuth " + AppSettings.getInstance(getActivity()).getToken())
                                                    .header("Client-ID", HttpRequests.Hosts.clientId)
                                                    .build();
                                            try (Response response3 = HttpRequests.httpClient.newCall(request).execute()) {
                                                if (response3.isSuccessful()) {
                                                    try {
                                                        // The channel's broadcaster_type decides whether the
                                                        // subscription lookup runs at all. Other types leave
                                                        // the subscribe text hidden.
                                                        String type = new JSONObject(response3.body().string()).getString("broadcaster_type");
                                                        // only affiliates and partners can have subscribers
                                                        if (type.contains("affiliate") || type.contains("partner")) {
                                                            request = new Request.Builder()
                                                                    .url(String.format("https://api.twitch.tv/kraken/users/%s/subscriptions/%s", userId, channelId))
                                                                    .header("Authorization", "OAuth " + AppSettings.getInstance(getActivity()).getToken())
                                                                    .header("Accept", "application/vnd.twitchtv.v5+json")
                                                                    .header("Client-ID", HttpRequests.Hosts.clientId)
                                                                    .build();
                                                            try (Response response4 = HttpRequests.httpClient.newCall(request).execute()) {
                                                                try {
                                                                    // A reply containing "Not Found" means no
                                                                    // subscription was found, so the subscribe prompt
                                                                    // and link are shown. Any other reply keeps the text
                                                                    // hidden.
                                                                    if (new JSONObject(response4.body().string()).toString().contains("Not Found")) {
                                                                        AppExecutors.mainThread().execute(new Runnable() {
                                                                            public void run() {
                                                                                subscriberText.setText("Subscribe to " + channel + ":" + "\n" + "https://www.twitch.tv/" + channel + "/subscribe");
                                                                                subscriberText.setVisibility(View.VISIBLE);
                                                                            }
                                                                        });
                                                                    } else     {
                                                                        AppExecutors.mainThread().execute(new Runnable() {
                                                                            public void run() {
                                                                                subscriberText.setVisibility(View.GONE);
                                                                            }
                                                                        });
                                                                    }
                                                                } catch (Exception ee) {
                                                                }
                                                            } catch (Exception e) {
                                                                // A socket timeout drops every idle pooled
                                                                // connection, so the next request opens a new
                                                                // connection instead of reusing a stale one. Other
                                                                // errors are dropped without action.
                                                                if (e instanceof SocketTimeoutException) {
                                                                    HttpRequests.httpClient.connectionPool().evictAll();
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception ee) {
                                                    }
                                                }
                                            } catch (Exception e) {
                                                if (e instanceof SocketTimeoutException) {
                                                    HttpRequests.httpClient.connectionPool().evictAll();
                                                }
                                            }
                                        }
                                    } catch (Exception ee) {
                                    }
                                }
                            } catch (Exception e) {
                                if (e instanceof SocketTimeoutException) {
                                    HttpRequests.httpClient.connectionPool().evictAll();
                                }
                            }
                        }
                    } catch (Exception ee) {
                    }
                    response.close();
                }

                @Override
                public void onFailure(IOException e) {
                }
            },getActivity());

            // Both loading_panel lookups use the same id, but in different page views: this one is
            // in the profile page and the other in the user list page.
            profileLoadingPanel = (RelativeLayout) v.findViewById(R.id.loading_panel);
            profileProgress = (ProgressBar) v.findViewById(R.id.loading_progress_profile);
            subscriberText.setTextColor(getActivity().getResources().getColor(R.color.white));
            profileProgress.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN);

            profileList = (RecyclerView) v.findViewById(R.id.list_view);

            FixedLinearLayoutManager profileListLayoutManager = new FixedLinearLayoutManager(getActivity());
            profileList.setLayoutManager(profileListLayoutManager);
            panelAdapter = new ProfilePanelAdapter(getActivity());
            profileList.setAdapter(panelAdapter);

            // The list is hidden and the loading panel shown until the first panels reply or
            // failure.
            profileList.setVisibility(View.GONE);
            profileLoadingPanel.setVisibility(View.VISIBLE);
        }
        // The panels reply is expected to be a JSON array. Each element holds "display_order" and
        // "kind" and a nested "data" object with the text fields.
        HttpRequests.getChannelPanels(channel, new HttpRequests.ResponseCallback() {

            @Override
            public void onResponse(final Response response) {
                try {
                    final List<ChannelLinkInfo> cliList = new ArrayList<ChannelLinkInfo>();
                    JSONArray links = new JSONArray(response.body().string());

                    for (int i = 0; i < links.length(); i++) {
                        JSONObject obj = links.getJSONObject(i);
                        JSONObject linkItem = obj.getJSONObject("data");
                        ChannelLinkInfo cli = new ChannelLinkInfo();
                        // A missing field becomes an empty string instead of null, so the adapter
                        // always receives non-null strings.
                        cli.title = linkItem.optString("title", "");
                        cli.description = linkItem.optString("description", "");
                        cli.image = linkItem.optString("image", "");
                        cli.link = linkItem.optString("link", "");
                        ChannelLinkInfo.setDisplayOrder(cli, obj.optInt("display_order", 0));
                        // A missing "kind" becomes "", which maps to UNKNOWN, so that panel is
                        // dropped along with any other unmatched kind.
                        ChannelLinkInfo.setKind(cli, LinkKind.fromString(obj.optString("kind", "")));
                        if(LinkKind.UNKNOWN!= ChannelLinkInfo.getKind(cli)) {
                            cliList.add(cli);
                        }
                    }

                    // Sorts ascending by display order, for example 3, 0, 1 becomes 0, 1, 3. The
                    // list holds only non-null entries, so the -1 branch is never reached.
                    Collections.sort(cliList, new Comparator<ChannelLinkInfo>() {
                        @Override
                        public int compare(ChannelLinkInfo channelLinkInfo1, ChannelLinkInfo channelLinkInfo2) {
                            if(channelLinkInfo1!=null && channelLinkInfo2!=null) {
                                return Integer.valueOf(ChannelLinkInfo.getDisplayOrder(channelLinkInfo1)).compareTo(Integer.valueOf(ChannelLinkInfo.getDisplayOrder(channelLinkInfo2)));
                            } else {
                                return -1;
                            }
                        }
                    });

                    AppExecutors.mainThread().execute(new Runnable() {
                        public void run() {
                            try {

                                // An empty result leaves the adapter's earlier items in place and
                                // shows a "nothing here" toast.
                                if (cliList.size() > 0) {
                                    panelAdapter.setItems(cliList);
                                } else if (getActivity() != null && !getActivity().isFinishing()) {
                                    MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.nothing_here), Toast.LENGTH_SHORT, 4);
                                }
                            } catch (Exception ee) {
                            }
                            // Runs even if setting the items threw, so the loading panel never
                            // stays up after a reply.
                            profileList.setVisibility(View.VISIBLE);
                            profileLoadingPanel.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception ee) {
                    AppExecutors.mainThread().execute(new Runnable() {
                        public void run() {
                            profileLoadingPanel.setVisibility(View.GONE);
                        }
                    });
                }
                response.close();
            }

            @Override
            public void onFailure(IOException e) {
                AppExecutors.mainThread().execute(new Runnable() {
                    public void run() {
                        profileLoadingPanel.setVisibility(View.GONE);
                    }
                });
            }
        },getActivity());
    }

    /**
     * The no-title feature is requested on the new dialog's window before any content is set,
     * which is when Android accepts that request.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
