/*
 * Shows four swipe-to-refresh grid pages in a ViewPager: top channels, top games, followed streams
 * and clips. Each page has its own adapter and loading panel. onCreateView inflates the page views
 * once and keeps them in fields for later view creations, while refreshAll (run on every onStart
 * and every pull gesture) resets each list's paging fields, clears its adapter and starts a
 * network load. Every load records the refreshes counter when it starts, parses the JSON reply
 * with Gson inside the callback, and posts adapter changes through AppExecutors' main-thread
 * executor, where results from an earlier refresh are dropped. Scroll listeners on the channels,
 * games and clips recyclers request further pages, and the followed page loads all its pages in a
 * chain of requests.
 */
package app.chat.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.adapter.ClipsAdapter;
import app.adapter.GameCardAdapter;
import app.adapter.StreamListAdapter;
import app.adapter.TabPagerAdapter;
import app.chat.emoticon.AppSettings;
import app.net.api.HttpRequests;
import okhttp3.Response;
import app.scroll.FragmentListener;
import androidx.appcompat.app.AppCompatActivity;
import app.ui.theme.DisplayUtils;
import lib.ui.toast.MessageToast;
import executor.AppExecutors;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.telnovik.R;
import org.telnovik.gson.Follow;
import org.telnovik.gson.FollowedStreams;
import org.telnovik.gson.LiveFollowedStreams;
import org.telnovik.gson.Stream;
import org.telnovik.gson.Top;
import org.telnovik.gson.TopChannelsListing;
import org.telnovik.gson.TopClips;
import org.telnovik.gson.TopGamesListing;
import org.telnovik.gson.UserID;
import org.telnovik.view.activity.MainActivity;
import org.telnovik.view.custom.ExoPlayerRecyclerView;
import org.telnovik.view.custom.FixedGridLayoutManager;

/**
 * The public fields and getters are the state shared between the lifecycle methods, the scroll
 * listeners and the network callbacks, so a field reset in refreshAll changes how a callback that
 * arrives later behaves.
 */
public class FindChannelsFragment extends Fragment
{
    /**
     * Set from the host context in onAttach and passed to every adapter this fragment creates, so
     * the host must implement FragmentListener before any view is built.
     */
    public FragmentListener listener;
    public StreamListAdapter channelsAdapter;
    /**
     * Assigned on each onCreateView; it is handed to every HttpRequests call, and the loaders use
     * it to read the IRL setting before filtering.
     */
    public MainActivity mainActivity;
    public RelativeLayout clipsLoadingPanel;
    public ClipsAdapter clipsAdapter;
    public RelativeLayout channelsLoadingPanel;
    public RecyclerView channelsRecycler;
    /**
     * The count and position fields below are scroll snapshots that each onScrolled overwrites
     * before its paging check; no other method reads them.
     */
    public int clipsFirstVisible;
    public int clipsChildCount;
    public int clipsItemCount;
    /**
     * Comes from the channels adapter's position field, not from the layout manager as the games
     * list does.
     */
    public int channelsLastBound;
    public int channelsChildCount;
    public int channelsItemCount;
    public GameCardAdapter gamesAdapter;
    public RelativeLayout gamesLoadingPanel;
    /**
     * Assigned only when the games recycler had no layout manager, so it keeps the instance from
     * the first onCreateView for later view creations; the games scroll listener reads it through
     * the getter.
     */
    public FixedGridLayoutManager gamesLayoutManager;
    public int gamesFirstVisible;
    public int gamesChildCount;
    public int gamesItemCount;
    public StreamListAdapter followedAdapter;
    public RelativeLayout followedLoadingPanel;
    public ViewPager pager;
    public LinearLayout clipsVideoLayout;
    public LinearLayout channelsPageView;
    public LinearLayout gamesPageView;
    public LinearLayout followedPageView;
    public SwipeRefreshLayout channelsRefresh;
    public SwipeRefreshLayout clipsRefresh;
    public SwipeRefreshLayout gamesRefresh;
    public SwipeRefreshLayout followedRefresh;
    public View rootView;
    public RecyclerView followedRecycler;
    public ExoPlayerRecyclerView clipsRecycler;
    public RecyclerView gamesRecycler;
    public TabPagerAdapter pagerAdapter;
    /**
     * Upper bound on the recorded totals: listTotal = min(4000, items in the page), so a page of
     * 30 records 30.
     */
    public final int maxResults = 4000;
    /**
     * Built in the constructor so that only fields marked with Gson's Expose annotation are read
     * from the JSON replies.
     */
    public final Gson gson;
    /**
     * When the IRL setting is off, entries whose game name equals this value, ignoring case, are
     * removed from channel, game and followed pages before they reach an adapter.
     */
    public String gameFilter;
    /**
     * Sent with each clips request and replaced by the cursor in the reply, so the next page
     * continues from there; "0" starts from the beginning.
     */
    public String clipsCursor = "0";
    /**
     * Plays the part of the previous item count in the clips paging gate, in the same way
     * channelsPrevCount does for channels.
     */
    public int clipsPageCount = 0;
    /**
     * -1 means no page has arrived since the last reset; a reply only ever raises it, to the
     * larger of its current value and listTotal.
     */
    public int clipsTotal = -1;
    public boolean clipsHasMore = true;
    /**
     * The initial 30 is replaced by 10 in onCreateView and by each reset, and this margin is added
     * to the last bound position in the clips scroll check.
     */
    public int clipsPageSize = 30;
    /**
     * Page index for top channels; a request for page n passes n * 30, so page 2 passes 60.
     */
    public int channelsPageOffset = 0;
    public int channelsPrevCount = 0;
    public int channelsTotal = -1;
    public boolean channelsHasMore = true;
    /**
     * Margin in the channels gate; onCreateView and every reset set it to 10.
     */
    public int channelsThreshold = 30;
    /**
     * Page index for top games; page n skips 20 * n games, so page 3 skips 60.
     */
    public int gamesPageOffset = 0;
    public int gamesPrevCount = 0;
    public int gamesTotal = -1;
    public boolean gamesHasMore = true;
    /**
     * Limits the followed-streams failure retry; this class never sets it back to 0, so the retry
     * happens at most once per fragment instance.
     */
    public int followedRetryCount = 0;
    /**
     * Margin in the games gate; onCreateView sets 20 when it builds a new games adapter, then 10
     * further down, and refreshes also set 10.
     */
    public int gamesPageSize = 20;
    /**
     * Start offset for the follows request in loadFollows, advanced by 100 after each non-empty
     * page and set back to 0 by refreshes and by onCreateView when logged in.
     */
    public int followedCursor = 0;
    /** Counts the calls of refreshAll; a page asked for before the latest one is dropped. */
    private volatile int refreshes;

    /**
     * The host context must implement FragmentListener; any other host gets a ClassCastException
     * with a message naming the context.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            listener = (FragmentListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Recomputes the column counts with the same DisplayUtils arguments as onCreateView, so that
     * after a rotation or size change the grids and item sizes match the new width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Runs only after onCreateView has built all four adapters and while the fragment has an
        // activity; a configuration change before that does nothing here.
        if(channelsAdapter != null && gamesAdapter != null && followedAdapter !=null && clipsAdapter != null && getActivity() != null)
        {
            clipsAdapter.updateThumbnailSize(
                    DisplayUtils.getColumnCount(getActivity(), 600.0f));
            channelsAdapter.updateImageSize(
                    DisplayUtils.getColumnCount(getActivity(), 600.0f));
            gamesAdapter.updateCellSize(
                    DisplayUtils.getCellColumnCount(getActivity(), 250.0f));
            followedAdapter.updateImageSize(
                    DisplayUtils.getColumnCount(getActivity(), 600.0f));
            // Span counts and adapters are refreshed only when all four recyclers exist; the
            // adapter sizes above and the notify calls below run either way.
            if (channelsRecycler != null && gamesRecycler != null && followedRecycler != null)
            {
                if(clipsRecycler != null)
                {
                    // Setting the same adapter again makes the recycler drop its current views and
                    // bind new ones, so items pick up the new sizes.
                    clipsRecycler.setAdapter(clipsAdapter);
                    // The cast requires each recycler to use FixedGridLayoutManager; any other
                    // manager type would throw ClassCastException here.
                    GridLayoutManager layoutManager = ((FixedGridLayoutManager) clipsRecycler.getLayoutManager());
                    if (layoutManager != null)
                        layoutManager.setSpanCount(
                                DisplayUtils.getColumnCount(getActivity(), 600.0f));
                    channelsRecycler.setAdapter(channelsAdapter);
                    layoutManager = ((FixedGridLayoutManager) channelsRecycler.getLayoutManager());
                    if (layoutManager != null)
                        layoutManager.setSpanCount(
                                DisplayUtils.getColumnCount(getActivity(), 600.0f));
                    gamesRecycler.setAdapter(gamesAdapter);
                    layoutManager = ((FixedGridLayoutManager) gamesRecycler.getLayoutManager());
                    if (layoutManager != null)
                        layoutManager.setSpanCount(
                                DisplayUtils.getCellColumnCount(getActivity(), 250.0f));
                    followedRecycler.setAdapter(followedAdapter);
                    layoutManager =
                            ((FixedGridLayoutManager) followedRecycler.getLayoutManager());
                    if (layoutManager != null)
                        layoutManager.setSpanCount(
                                DisplayUtils.getColumnCount(getActivity(), 600.0f));
                }
            }
            // A full data-set notification for each list, so any holder still shown is bound again
            // with the updated sizes.
            clipsAdapter.notifyDataSetChanged();
            channelsAdapter.notifyDataSetChanged();
            gamesAdapter.notifyDataSetChanged();
            followedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The fragment framework recreates fragments through this public no-argument constructor, so
     * the Gson instance and the filter value are set here rather than passed in.
     */
    public FindChannelsFragment()
    {
        gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .create(); // Instance of gson
        gameFilter = "IRL";
    }

    /**
     * On the first call it inflates the four page views and registers the listeners that belong to
     * them; every call then builds a new pager adapter, clips setup and channels adapter, and
     * resets the three non-followed lists. The loads themselves begin in onStart through
     * refreshAll.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        mainActivity = (MainActivity) getActivity();
        // Asks the host to rebuild its options menu for this screen.
        if(mainActivity !=null)
        {
            mainActivity.invalidateOptionsMenu();
        }
        // rootView is kept in a field, so after the first call this block is skipped: the page
        // views, their refresh listeners and the channel and game scroll listeners are created
        // only once per fragment instance.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.find_channels_fragment, container, false);
            // The pages are inflated without attaching them to the container; TabPagerAdapter
            // receives them further down and places them in the pager.
            channelsPageView = (LinearLayout) inflater
                    .inflate(R.layout.pager_view, container, false);
            gamesPageView = (LinearLayout) inflater.inflate(R.layout.pager_view, container, false);
            followedPageView = (LinearLayout) inflater
                    .inflate(R.layout.pager_view, container, false);
            clipsVideoLayout = (LinearLayout) inflater
                    .inflate(R.layout.pager_view_video, container, false);
            channelsRefresh = channelsPageView
                    .findViewById(R.id.swipeRefreshLayout);
            gamesRefresh = gamesPageView
                    .findViewById(R.id.swipeRefreshLayout);
            followedRefresh = followedPageView
                    .findViewById(R.id.swipeRefreshLayout);
            clipsRefresh = clipsVideoLayout
                    .findViewById(R.id.swipeRefreshLayout);
            pager = rootView.findViewById(R.id.pager);
            clipsLoadingPanel = clipsVideoLayout
                    .findViewById(R.id.loading_panel);
            channelsLoadingPanel = channelsPageView
                    .findViewById(R.id.loading_panel);
            channelsRecycler = channelsPageView
                    .findViewById(R.id.recycler_view);
            channelsRecycler.setBackground(null);
            channelsRecycler.hasFixedSize();
            channelsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener()
            {

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);
                    // The child count, item count and adapter position are read on every scroll
                    // event before the gate logic below uses them.
                    channelsChildCount = recyclerView.getChildCount();
                    channelsItemCount = getChannelsAdapter().getItemCount();
                    channelsLastBound = getChannelsAdapter().position;
                    // Paging gate for the channels page. While channelsHasMore is true, no page is
                    // requested. It turns false once the adapter holds more items than
                    // channelsPrevCount recorded. While it is false, a page is requested as soon as
                    // the items left beyond the attached children fall to the adapter position
                    // plus channelsThreshold. The gate then closes again until that page has
                    // arrived.
                    if (channelsHasMore)
                    {
                        // channelsPrevCount holds the channels item count seen when the gate last
                        // opened. It is reset to 0 together with the page offset.
                        if (channelsItemCount > channelsPrevCount)
                        {
                            channelsHasMore = false;
                            channelsPrevCount = channelsItemCount;
                        }
                    }
                    else
                    {
                        // Worked case with 30 items, 6 attached children, adapter position 20 and
                        // threshold 10: 30 - 6 = 24 and 24 <= 30, so page 1 is requested with 30
                        // as its first argument.
                        if (channelsItemCount - channelsChildCount
                                <= channelsLastBound + channelsThreshold)
                        {
                            // The index is raised before the call, so the first scroll-triggered
                            // request asks for page 1 after the page 0 that refreshAll loaded.
                            ++channelsPageOffset;
                            loadTopChannels(channelsPageOffset);
                            // Closing the gate stops further requests from the same burst of
                            // scroll events until the new page raises the item count above
                            // channelsPrevCount.
                            channelsHasMore = true;
                        }
                    }
                }
            });
            // All four pull gestures run the same refreshAll, so pulling any one page reloads
            // every list and invalidates every pending load.
            clipsRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener()
                    {
                        @Override
                        public void onRefresh()
                        {
                            refreshAll();
                        }
                    });
            channelsRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener()
                    {
                        @Override
                        public void onRefresh()
                        {
                            refreshAll();
                        }
                    });
            gamesRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener()
                    {
                        @Override
                        public void onRefresh()
                        {
                            refreshAll();
                        }
                    });
            followedRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener()
                    {
                        @Override
                        public void onRefresh()
                        {
                            refreshAll();
                        }
                    });
            gamesLoadingPanel = gamesPageView
                    .findViewById(R.id.loading_panel);
            gamesRecycler = gamesPageView
                    .findViewById(R.id.recycler_view);
            gamesRecycler.setBackground(null);
            gamesRecycler.setHasFixedSize(true);
            // Same paging idea as the channels listener, but here the near-end test is a separate
            // if, not an else. In one event the gate can open and a page be requested: with 20
            // items, previous count 0, 5 children, first visible 8 and page size 10, 15 <= 18, so
            // page 1 is requested at once.
            gamesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener()
            {

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);
                    gamesChildCount = recyclerView.getChildCount();
                    gamesItemCount = getGamesAdapter().getItemCount();
                    // Uses the first visible position from the games layout manager, which is read
                    // through the getter and holds the manager created in onCreateView.
                    gamesFirstVisible = getGamesLayoutManager().findFirstVisibleItemPosition();
                    if (gamesHasMore)
                    {
                        if (gamesItemCount > gamesPrevCount)
                        {
                            gamesHasMore = false;
                            gamesPrevCount = gamesItemCount;
                        }
                    }
                    if (!gamesHasMore)
                    {
                        if (gamesItemCount - gamesChildCount
                                <= gamesFirstVisible + gamesPageSize)
                        {
                            // Raised before loadTopGames so the request skips 20 * offset games;
                            // after page 0 the next request skips 20.
                            ++gamesPageOffset;
                            loadTopGames(gamesPageOffset);
                            gamesHasMore = true;
                        }
                    }
                }
            });
            followedLoadingPanel = followedPageView
                    .findViewById(R.id.loading_panel);
            // The followed list has no scroll listener; loadFollowedStreams and loadFollows fetch
            // every page in a chain instead of on scroll.
            followedRecycler = followedPageView
                    .findViewById(R.id.recycler_view);
            followedRecycler.setBackground(null);
            followedRecycler.setHasFixedSize(true);
        }
        // A new pager adapter is built on every call from the page views kept in the fields, so
        // the same four views appear again after the fragment view is recreated.
        pagerAdapter = new TabPagerAdapter(
                channelsPageView, gamesPageView,
                followedPageView, clipsVideoLayout, getActivity()); // pager adapter
        pager.setAdapter(pagerAdapter);
        // The offscreen limit is the number of pages on each side of the current one that the
        // pager keeps alive, and it is higher when logged in.
        if(!MainActivity.isLoggedIn)
            pager.setOffscreenPageLimit(3);
        else
            pager.setOffscreenPageLimit(4);
        // Unlike the other three recyclers, clips is set up on every call: initPlayer here is
        // paired with releasePlayer in onDestroyView, and a new layout manager and adapter follow.
        clipsRecycler =
                clipsVideoLayout.findViewById(R.id.recycler_view);
        clipsRecycler.initPlayer(getActivity());
        clipsRecycler.setBackground(null);
        clipsRecycler.hasFixedSize();
        clipsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener()
        {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                clipsChildCount = recyclerView.getChildCount();
                clipsItemCount = getClipsAdapter().getItemCount();
                // The clips position comes from the adapter's lastBoundPosition field, which the
                // near-end test uses like a first-visible position.
                clipsFirstVisible = getClipsAdapter().lastBoundPosition;
                if(clipsHasMore)
                {
                    if(clipsItemCount > clipsPageCount)
                    {
                        clipsHasMore = false;
                        clipsPageCount = clipsItemCount;
                    }
                }
                else
                {
                    // Worked case with 20 items, 4 children, position 8 and page size 10: 16 <=
                    // 18, so the next page is requested with the cursor stored from the last
                    // reply. There is no page index, because the cursor alone selects the next
                    // page.
                    if(clipsItemCount-clipsChildCount <= clipsFirstVisible+clipsPageSize)
                    {
                        loadClips(clipsCursor);
                        clipsHasMore = true;
                    }
                }
            }
        });
        GridLayoutManager clipsLayoutManager = new FixedGridLayoutManager(getActivity(),
                DisplayUtils.getColumnCount(getActivity(), 600.0f));
        clipsRecycler.setLayoutManager(clipsLayoutManager);
        // The adapter is given the recycler and is also registered on the recycler through
        // setClipsAdapter, so both hold the same instance.
        clipsAdapter = new ClipsAdapter(getActivity(), clipsRecycler,
                listener);
        clipsAdapter.updateThumbnailSize(
                DisplayUtils.getColumnCount(getActivity(), 600.0f));
        clipsRecycler.setAdapter(clipsAdapter);
        clipsRecycler.setClipsAdapter(clipsAdapter);
        clipsLoadingPanel.setVisibility(View.VISIBLE);
        clipsCursor = "0";
        clipsPageCount = 0;
        clipsHasMore = true;
        clipsPageSize = 10;
        clipsTotal = -1;
        // A layout manager from an earlier onCreateView is kept; only a recycler without one gets
        // a new grid manager.
        if (channelsRecycler.getLayoutManager() == null)
        {
            FixedGridLayoutManager channelsLayoutManager =
                    new FixedGridLayoutManager(getActivity(),
                            DisplayUtils.getColumnCount(getActivity(), 600.0f));
            channelsRecycler.setLayoutManager(channelsLayoutManager);
        }
        // A new channels adapter is created on every call, so rows from an earlier view are
        // dropped until refreshAll loads them again.
        channelsAdapter = new StreamListAdapter(
                getActivity(), listener, null, false);
        channelsAdapter.updateImageSize(DisplayUtils.getColumnCount(getActivity(), 600.0f));
        channelsRecycler.setAdapter(channelsAdapter);
        channelsLoadingPanel.setVisibility(View.VISIBLE);
        channelsPageOffset = 0;
        channelsPrevCount = 0;
        channelsHasMore = true;
        channelsThreshold = 10;
        channelsTotal = -1;
        if (gamesRecycler.getLayoutManager() == null)
        {
            gamesLayoutManager = new FixedGridLayoutManager(getActivity(),
                    DisplayUtils.getCellColumnCount(getActivity(), 250.0f));
            gamesRecycler.setLayoutManager(gamesLayoutManager);
        }
        // The games adapter and its paging fields are created only if the recycler has no adapter
        // yet; otherwise the existing adapter and its items are kept until the reset below.
        if (gamesRecycler.getAdapter() == null)
        {
            gamesAdapter = new GameCardAdapter(getActivity(), listener,
                    null, false);
            gamesAdapter.updateCellSize(DisplayUtils.getCellColumnCount(getActivity(), 250.0f));
            gamesRecycler.setAdapter(gamesAdapter);
            gamesLoadingPanel.setVisibility(View.VISIBLE);
            gamesPageOffset = 0;
            gamesPrevCount = 0;
            gamesHasMore = true;
            gamesPageSize = 20;
            gamesTotal = -1;
        }
        if (followedRecycler.getLayoutManager() == null)
        {
            FixedGridLayoutManager followedLayoutManager =
                    new FixedGridLayoutManager(getActivity(),
                            DisplayUtils.getColumnCount(getActivity(), 600.0f));
            followedRecycler.setLayoutManager(followedLayoutManager);
        }
        // Both branches treat the logged-in state the same way: the panel is shown, the list
        // cleared and the follows offset reset. When logged out the panel is hidden and no
        // followed load is started from here.
        if (followedRecycler.getAdapter() == null)
        {
            followedAdapter = new StreamListAdapter(getActivity(), listener,
                    null, false);
            followedAdapter.updateImageSize(DisplayUtils.getColumnCount(getActivity(), 600.0f));
            followedRecycler.setAdapter(followedAdapter);
            if (MainActivity.isLoggedIn)
            {
                followedLoadingPanel.setVisibility(View.VISIBLE);
                followedAdapter.clearAll();
                followedCursor = 0;
            }
            else
                followedLoadingPanel.setVisibility(View.GONE);
        }
        else
        {
            if (MainActivity.isLoggedIn)
            {
                followedLoadingPanel.setVisibility(View.VISIBLE);
                followedAdapter.clearAll();
                followedCursor = 0;
            }
            else
                followedLoadingPanel.setVisibility(View.GONE);
        }
        // Resets the clips, channels and games lists and turns on their refresh indicators without
        // starting any load; onStart runs after onCreateView in the fragment lifecycle and calls
        // refreshAll, which starts the requests.
        clipsRefresh.setRefreshing(true);
        clipsTotal = -1;
        clipsCursor = "0";
        clipsPageCount = 0;
        clipsHasMore = true;
        clipsPageSize = 10;
        clipsAdapter.clear();
        channelsRefresh.setRefreshing(true);
        channelsTotal = -1;
        channelsPageOffset = 0;
        channelsPrevCount = 0;
        channelsHasMore = true;
        channelsThreshold = 10;
        channelsAdapter.clearAll();
        gamesRefresh.setRefreshing(true);
        gamesTotal = -1;
        gamesPageOffset = 0;
        gamesPrevCount = 0;
        gamesHasMore = true;
        // Overrides the 20 set above when a new games adapter was created, so the games gate
        // always uses 10 after this method.
        gamesPageSize = 10;
        gamesAdapter.clear();
        return rootView;
    }

    /**
     * The clips player is released before super.onDestroyView, while the recycler is still
     * reachable; onCreateView creates a new player through initPlayer.
     */
    @Override
    public void onDestroyView()
    {
        if(clipsRecycler != null)
            clipsRecycler.releasePlayer();
        super.onDestroyView();
    }

    /**
     * The title is set in both onResume and onStart, so it is restored whenever the fragment
     * becomes visible again.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        updateTitle();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        updateTitle();
        // Every start reloads all lists, so returning from another activity discards the current
        // rows and fetches them again.
        refreshAll();
    }

    /**
     * Fetches one page of clips for the given cursor and appends it to the clips adapter on the
     * main thread. It records the refreshes counter when called, so a refresh that begins before
     * the reply is handled makes the reply's rows be dropped.
     */
    private void loadClips(String cursor)
    {
        final int load = refreshes;
        // A country of "none" or an empty string is sent as "en"; any other value is passed
        // through unchanged.
        String country = AppSettings.getInstance(getActivity()).getCountry();
        if (country.equalsIgnoreCase("none") || country.equalsIgnoreCase(""))
            country = "en";
        // Requests 30 clips for the cursor and country. The callback's UI work is posted to
        // AppExecutors' main-thread executor rather than done in the callback itself.
        HttpRequests.sendConditionalNameAlt(cursor, 30, country, new HttpRequests.ResponseCallback()
        {
            @Override
            public void onResponse(final Response response)
            {
                try
                {
                    InputStream respInput = response.body().byteStream();
                    final TopClips listing = gson.fromJson(
                            new InputStreamReader(respInput, "UTF-8"),
                            TopClips.class);
                    // With a page of 30 clips, listTotal is min(4000, 30) = 30, and clipsTotal is
                    // raised to 30 if it was -1.
                    int listTotal = Math.min(maxResults, listing.clips.size());
                    if (clipsTotal < listTotal)
                        clipsTotal = listTotal;
                    // The cursor from the reply is stored here, in the callback, before the
                    // main-thread check against refreshes.
                    clipsCursor = listing.cursor;
                    // If the fragment is detached nothing is posted, but the stream and response
                    // are still closed below.
                    if (getActivity() != null && isAdded())
                    {
                        AppExecutors.getMainThread().execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A later refreshAll has raised refreshes, so this page belongs to
                                // a cleared list and is dropped.
                                if (load != refreshes) return;
                                clipsAdapter.addClips(listing.clips);
                                clipsLoadingPanel.setVisibility(View.GONE);
                                clipsRefresh.setRefreshing(false);
                                // The inserted range is the last listing size positions: if the
                                // adapter holds 40 items after adding 10, the notification covers
                                // positions 30 to 39. An empty page falls back to a full data-set
                                // notification.
                                if (listing.clips.size() > 0)
                                {
                                    clipsAdapter.notifyItemRangeInserted(
                                            clipsAdapter.getItemCount()
                                                    - listing.clips.size(),
                                            listing.clips.size());
                                }
                                else
                                    clipsAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    respInput.close();
                }
                catch (Exception e)
                {
                }
                // The response is closed after the try block whether parsing succeeded or not.
                response.close();
            }

            @Override
            public void onFailure(IOException e)
            {
                // On a network failure the user sees the loading_fail toast, and the panel and
                // refresh indicator are turned off. The toast is skipped while the activity is
                // finishing, and any exception from showing it is ignored.
                if (getActivity() != null && isAdded())
                {
                    AppExecutors.getMainThread().execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                if(getActivity() != null && !getActivity().isFinishing())
                                    MessageToast.show(getActivity(),
                                            getActivity().getResources()
                                                    .getString(R.string.loading_fail),
                                            Toast.LENGTH_SHORT, 3);
                            }
                            catch (Exception ex)
                            {
                            }
                            clipsLoadingPanel.setVisibility(View.GONE);
                            clipsRefresh.setRefreshing(false);
                        }
                    });
                }
            }
        }, mainActivity);
    }

    /**
     * Fetches one page of 20 top games, skipping 20 * offset, optionally removes the filtered
     * game, and appends the rest to the games adapter on the main thread if no refresh has begun
     * since the call.
     */
    private void loadTopGames(int offset)
    {
        final int load = refreshes;
        HttpRequests.sendCounts(20,
                20 * offset, new HttpRequests.ResponseCallback()
                {
                    @Override
                    public void onResponse(final Response response)
                    {
                        try
                        {
                            InputStream respInput = response.body().byteStream();
                            final TopGamesListing listing = gson.fromJson(
                                    new InputStreamReader(respInput, "UTF-8"),
                                    TopGamesListing.class);
                            int listTotal = Math.min(maxResults, listing.top.size());
                            if (gamesTotal < listTotal)
                                gamesTotal = listTotal;
                            // Filtering applies only when the activity is known and the IRL
                            // setting is off. Matching games are left out of a new list, and
                            // listing.top is then refilled from it in place, so the code below
                            // sees only the kept games.
                            if (mainActivity != null
                                    && !AppSettings.getInstance(mainActivity).isIrlOn())
                            {
                                ArrayList<Top> gameArray = new ArrayList<>();
                                Top currentGame;
                                if (listing.top.size() > 0)
                                {
                                    for (int i = 0; i < listing.top.size(); ++i)
                                    {
                                        currentGame = listing.top.get(i);
                                        // Games are compared by their nested game name with
                                        // gameFilter, ignoring case.
                                        if (!currentGame.game.name.equalsIgnoreCase(gameFilter))
                                        {
                                            gameArray.add(currentGame);
                                        }
                                    }
                                }
                                listing.top.clear();
                                listing.top.addAll(gameArray);
                            }
                            if (getActivity() != null && isAdded())
                            {
                                AppExecutors.getMainThread().execute(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Drops the page if refreshAll has run since this load
                                        // began; the adapter was cleared by that refresh and its
                                        // own load will refill it.
                                        if (load != refreshes) return;
                                        getGamesAdapter().addTops(listing.top);
                                        getGamesLoadingPanel().setVisibility(View.GONE);
                                        getGamesRefresh().setRefreshing(false);
                                        if (listing.top.size() > 0)
                                        {
                                            // Same tail-range notification as the clips list,
                                            // based on the size of the page after filtering.
                                            getGamesAdapter().notifyItemRangeInserted(
                                                    getGamesAdapter().getItemCount()
                                                            - listing.top.size(),
                                                    listing.top.size());
                                        }
                                        else
                                            getGamesAdapter().notifyDataSetChanged();
                                    }
                                });
                            }
                            respInput.close();
                        }
                        catch (Exception e)
                        {
                        }
                        response.close();
                    }

                    @Override
                    public void onFailure(IOException e)
                    {
                        if (getActivity() != null && isAdded())
                        {
                            AppExecutors.getMainThread().execute(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // A failed games request shows no toast, unlike clips and
                                    // channels; it only hides the panel and stops the refresh
                                    // indicator.
                                    getGamesLoadingPanel().setVisibility(View.GONE);
                                    getGamesRefresh().setRefreshing(false);
                                }
                            });
                        }
                    }
                }, mainActivity);
    }

    /**
     * Fetches one page of 30 top channels for page index offset, with the stored country ("none"
     * is sent as an empty string), filters out gameFilter when the IRL setting is off, and appends
     * the result on the main thread unless a newer refresh has begun.
     */
    private void loadTopChannels(int offset)
    {
        final int load = refreshes;
        String country = AppSettings.getInstance(getActivity()).getCountry();
        // The first argument is offset * 30 and the second is 30, so page 0 passes 0 and page 1
        // passes 30.
        HttpRequests.sendWithCountsAlt(offset * 30, 30,
                (country.equalsIgnoreCase("none") ? "" : country),
                new HttpRequests.ResponseCallback()
                {
                    @Override
                    public void onResponse(final Response response)
                    {
                        try
                        {
                            InputStream respInput = response.body().byteStream();
                            final TopChannelsListing listing = gson.fromJson(
                                    new InputStreamReader(respInput, "UTF-8"),
                                    TopChannelsListing.class);
                            // The total is taken from the page size before filtering, so
                            // channelsTotal counts streams as sent by the server.
                            int listTotal = Math.min(maxResults, listing.streams.size());
                            if (channelsTotal < listTotal)
                                channelsTotal = listTotal;
                            if (mainActivity != null
                                    && !AppSettings.getInstance(mainActivity).isIrlOn())
                            {
                                ArrayList<Stream> streamArray = new ArrayList<>();
                                Stream currentStream;
                                if (listing.streams.size() > 0)
                                {
                                    for (int i = 0; i < listing.streams.size(); ++i)
                                    {
                                        currentStream = listing.streams.get(i);
                                        // Streams are matched on their game field, ignoring case.
                                        if (!currentStream.game.equalsIgnoreCase(gameFilter))
                                        {
                                            streamArray.add(currentStream);
                                        }
                                    }
                                }
                                listing.streams.clear();
                                listing.streams.addAll(streamArray);
                            }
                            if (getActivity() != null && isAdded())
                            {
                                AppExecutors.getMainThread().execute(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Stale pages are dropped here on the main thread, after
                                        // parsing and filtering have run in the callback.
                                        if (load != refreshes) return;
                                        getChannelsAdapter().appendStreams(listing.streams);
                                        getChannelsLoadingPanel().setVisibility(View.GONE);
                                        getChannelsRefresh().setRefreshing(false);
                                        if (listing.streams.size() > 0)
                                        {
                                            // Rows go to the end of the list, and the notified
                                            // range starts at the item count minus the filtered
                                            // page size.
                                            getChannelsAdapter().notifyItemRangeInserted(
                                                    getChannelsAdapter().getItemCount()
                                                            - listing.streams.size(),
                                                    listing.streams.size());
                                        }
                                        else
                                            getChannelsAdapter().notifyDataSetChanged();
                                    }
                                });
                            }
                            respInput.close();
                        }
                        catch (Exception e)
                        {
                        }
                        response.close();

                    }

                    @Override
                    public void onFailure(IOException e)
                    {
                        if (getActivity() != null && isAdded())
                        {
                            AppExecutors.getMainThread().execute(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        if(getActivity() != null && !getActivity().isFinishing())
                                            MessageToast.show(getActivity(),
                                                    getActivity().getResources()
                                                            .getString(R.string.loading_fail),
                                                    Toast.LENGTH_SHORT, 3);
                                    }
                                    catch (Exception ex)
                                    {
                                    }
                                    getChannelsLoadingPanel().setVisibility(View.GONE);
                                    getChannelsRefresh().setRefreshing(false);
                                }
                            });
                        }
                    }
                }, mainActivity);
    }

    /**
     * Fetches live followed streams 100 at a time starting at offset, using the stored token and
     * user name, and follows page after page until one comes back empty. Then loadFollows adds the
     * offline follows. The load value is passed along explicitly, so every page in the chain is
     * checked against the refresh that started it.
     */
    private void loadFollowedStreams(int offset, final int load)
    {
        HttpRequests.sendIfSetWithIds(100, offset,
                AppSettings.getInstance(getActivity()).getToken(),
                AppSettings.getInstance(getActivity()).getUserName(),
                new HttpRequests.ResponseCallback()
                {
                    @Override
                    public void onResponse(final Response response)
                    {
                        try
                        {
                            InputStream respInput = response.body().byteStream();
                            LiveFollowedStreams followListing
                                    = gson.fromJson(
                                    new InputStreamReader(respInput, "UTF-8"),
                                    LiveFollowedStreams.class);
                            // Same IRL filter as the channels loader, applied before the
                            // empty-page test below.
                            if (mainActivity != null
                                    && !AppSettings.getInstance(mainActivity).isIrlOn())
                            {
                                ArrayList<Stream> streamArray = new ArrayList<>();
                                Stream currentStream;
                                if (followListing.streams.size() > 0)
                                {
                                    for (int i = 0; i < followListing.streams.size(); ++i)
                                    {
                                        currentStream = followListing.streams.get(i);
                                        if (!currentStream.game.equalsIgnoreCase(gameFilter))
                                        {
                                            streamArray.add(currentStream);
                                        }
                                    }
                                }
                                followListing.streams.clear();
                                followListing.streams.addAll(streamArray);
                            }
                            // An empty page ends the live-stream chain; a page whose streams were
                            // all removed by the filter counts as empty too. The panel and refresh
                            // indicator are turned off, and loadFollows then starts on the offline
                            // follows.
                            if (followListing.streams.size() == 0)
                            {
                                try
                                {
                                    // Only getActivity is checked here, not isAdded as in the
                                    // other callbacks.
                                    if (getActivity() != null)
                                    {
                                        AppExecutors.getMainThread().execute(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                getFollowedAdapter().notifyDataSetChanged();
                                                getFollowedRefresh().setRefreshing(false);
                                                getFollowedLoadingPanel().setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                }
                                catch (Exception e)
                                {
                                }
                                loadFollows(load);
                            }
                            else
                            {
                                // Every stream in a live page is flagged as followed before it
                                // reaches the adapter.
                                for (Stream stream : followListing.streams)
                                {
                                    stream.isFollowed = true;
                                }
                                // Each page is prepended and the whole list re-sorted by viewers
                                // on the main thread; a stale load skips both.
                                AppExecutors.getMainThread().execute(new Runnable() { @Override public void run() { if (load != refreshes) return;
                                getFollowedAdapter().prependStreams(followListing.streams);
                                getFollowedAdapter().sortByViewers();
                                }});
                                // The next page, 100 further on, is requested right away from the
                                // callback, without waiting for the posted UI step, and without
                                // checking refreshes here; only the posted step makes that check.
                                loadFollowedStreams(offset + 100, load);
                            }
                            respInput.close();
                        }
                        catch (Exception e)
                        {
                        }
                        response.close();
                    }

                    // On failure, a load that is still current clears the followed list and hides
                    // its indicators. If no retry has happened yet, the chain restarts once from
                    // offset 0 with the same load value, and the retry counter is raised after
                    // that call.
                    @Override
                    public void onFailure(IOException e)
                    {
                        if (getActivity() != null && isAdded())
                        {
                            AppExecutors.getMainThread().execute(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (load != refreshes) return;
                                    getFollowedLoadingPanel().setVisibility(View.GONE);
                                    getFollowedRefresh().setRefreshing(false);
                                    getFollowedAdapter().clearAll();
                                    if (followedRetryCount == 0)
                                    {
                                        loadFollowedStreams(0, load);
                                        ++followedRetryCount;
                                    }
                                }
                            });
                        }
                    }
                }, mainActivity);
    }

    /**
     * Resolves the user name to an id, then fetches one page of 100 follows at followedCursor and
     * turns each follow into an offline placeholder stream. After a non-empty page the cursor
     * advances and the whole method runs again, including the id lookup. An empty page ends the
     * loop.
     * A load that a later refreshAll has replaced adds nothing and stops there.
     */
    private void loadFollows(final int load)
    {
        HttpRequests.sendFormattedL(AppSettings.getInstance(getActivity()).getUserName(),
                new HttpRequests.ResponseCallback()
                {
                    @Override
                    public void onResponse(final Response response)
                    {
                        try
                        {
                            InputStream respInput = response.body().byteStream();
                            UserID userId = gson.fromJson(
                                    new InputStreamReader(
                                            respInput, "UTF-8"), UserID.class);
                            // The id comes from the first user in the reply; an empty users list
                            // throws, and the outer catch then hides the followed panel and
                            // indicator.
                            String id = userId.users.get(0).id;
                            respInput.close();
                            if (id != null)
                            {
                                // followedCursor is read when this request is built, so the offset
                                // depends on how far earlier pages in the chain have advanced it.
                                HttpRequests.getUserFollows(id, 100, followedCursor,
                                        new HttpRequests.ResponseCallback()
                                        {

                                            @Override
                                            public void onResponse(final Response response)
                                            {
                                                try
                                                {
                                                    InputStream respInput = response.body().byteStream();
                                                    final FollowedStreams followListing;
                                                    followListing = gson.fromJson(
                                                                    new InputStreamReader(
                                                                            respInput, "UTF-8"),
                                                                    FollowedStreams.class);
                                                    LiveFollowedStreams listing;
                                                    listing = new LiveFollowedStreams();
                                                    listing.streams = new ArrayList<>();
                                                    Stream defaultStream;
                                                    // Each follow becomes a placeholder stream that
                                                    // carries only the channel, flagged as followed and
                                                    // offline, so the adapter can show followed channels
                                                    // that are not live.
                                                    for (Follow follow : followListing.follows)
                                                    {
                                                        defaultStream = new Stream();
                                                        defaultStream.channel = follow.channel;
                                                        defaultStream.isFollowed = true;
                                                        defaultStream.isOffline = true;
                                                        listing.streams.add(defaultStream);
                                                    }
                                                    // The posted add is dropped if a later refresh has
                                                    // begun; the checks below run in the callback
                                                    // without waiting for it.
                                                    AppExecutors.getMainThread().execute(new Runnable() { @Override public void run() { if (load != refreshes) return;
                                                    getFollowedAdapter().addNewStreams(listing.streams);
                                                    }});
                                                    // An empty follows page ends the chain; the list is
                                                    // redrawn and the indicators turned off, with no
                                                    // check against refreshes.
                                                    if (followListing.follows.size() == 0)
                                                    {
                                                        AppExecutors.getMainThread().execute(new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                getFollowedAdapter().notifyDataSetChanged();
                                                                getFollowedRefresh().setRefreshing(false);
                                                                getFollowedLoadingPanel().setVisibility(View.GONE);
                                                            }
                                                        });
                                                    }
                                                    else if (load == refreshes)
                                                    {
                                                        // Pages advance in steps of 100 to match the
                                                        // requested page size: the first round uses 0, the
                                                        // second 100, the third 200.
                                                        followedCursor = followedCursor + 100;
                                                        loadFollows(load);
                                                    }
                                                    respInput.close();
                                                }
                                                catch (Exception e)
                                                {
                                                }
                                                response.close();
                                            }

                                            @Override
                                            public void onFailure(IOException e)
                                            {
                                                if (getActivity() != null && isAdded())
                                                {
                                                    AppExecutors.getMainThread().execute(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            getFollowedLoadingPanel().setVisibility(View.GONE);
                                                            getFollowedRefresh().setRefreshing(false);
                                                        }
                                                    });
                                                }
                                            }
                                        }, mainActivity);
                            }
                            else
                            {
                                // A null id ends the chain with the indicators turned off and
                                // nothing added.
                                if (getActivity() != null && isAdded())
                                {
                                    AppExecutors.getMainThread().execute(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            getFollowedLoadingPanel().setVisibility(View.GONE);
                                            getFollowedRefresh().setRefreshing(false);
                                        }
                                    });
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            if (getActivity() != null && isAdded())
                            {
                                AppExecutors.getMainThread().execute(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        getFollowedLoadingPanel().setVisibility(View.GONE);
                                        getFollowedRefresh().setRefreshing(false);
                                    }
                                });
                            }
                        }
                        response.close();
                    }

                    @Override
                    public void onFailure(IOException e)
                    {
                        if (getActivity() != null && isAdded())
                        {
                            AppExecutors.getMainThread().execute(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    getFollowedLoadingPanel().setVisibility(View.GONE);
                                    getFollowedRefresh().setRefreshing(false);
                                }
                            });
                        }
                    }
                }, mainActivity);
    }

    /**
     * The host must be an AppCompatActivity whose action bar custom view is a TextView. Any failure
     * here, including a missing activity, is ignored and leaves the title unchanged.
     */
    private void updateTitle()
    {
        try
        {
            if (((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView() != null)
            {
                ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView())
                        .setText(getActivity().getResources().getString(R.string.find_channels));
                getActivity().invalidateOptionsMenu();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Chooses pager position 1 when the clips-first setting is on, otherwise position 0. It does
     * nothing before the pager exists or when the fragment has no activity.
     */
    public void selectPagerTab()
    {
        if (pager != null && getActivity() != null)
        {
            if ( AppSettings.getInstance(getActivity()).isClipsFirst() )
                pager.setCurrentItem(1);
            else
                pager.setCurrentItem(0);
        }
    }

    /**
     * Reloads every list that has a view. When logged out, clips, channels and games restart from
     * their first page and the followed page only has its indicators turned off; when logged in,
     * the followed chain is restarted as well. The refresh layouts stay null until the first
     * onCreateView, so an earlier call only raises the counter.
     */
    public void refreshAll()
    {
        // Raised first, so each load started below records the new value and every load started
        // before this call has its results dropped on the main thread.
        refreshes++;
        if(!MainActivity.isLoggedIn)
        {
            if(clipsRefresh != null)
            {
                clipsRefresh.setRefreshing(true);
                clipsTotal = -1;
                clipsCursor = "0";
                clipsPageCount = 0;
                clipsHasMore = true;
                clipsPageSize = 10;
                clipsAdapter.clear();
                loadClips(clipsCursor);
            }
            if(channelsRefresh != null)
            {
                // Logged out, the follows offset is reset here in the channels block, because no
                // followed load runs in this branch.
                followedCursor = 0;
                channelsRefresh.setRefreshing(true);
                channelsTotal = -1;
                channelsPageOffset = 0;
                channelsPrevCount = 0;
                channelsHasMore = true;
                channelsThreshold = 10;
                channelsAdapter.clearAll();
                loadTopChannels(channelsPageOffset);
            }
            if(gamesRefresh != null)
            {
                gamesRefresh.setRefreshing(true);
                gamesTotal = -1;
                gamesPageOffset = 0;
                gamesPrevCount = 0;
                gamesHasMore = true;
                gamesPageSize = 10;
                gamesAdapter.clear();
                loadTopGames(gamesPageOffset);
            }
            if(followedRefresh != null)
            {
                // Logged out, the followed page only has its refresh indicator and loading panel
                // turned off; its rows are not cleared here.
                followedRefresh.setRefreshing(false);
                followedLoadingPanel.setVisibility(View.GONE);
            }
        }
        else
        {
            if(clipsRefresh != null)
            {
                clipsRefresh.setRefreshing(true);
                clipsTotal = -1;
                clipsCursor = "0";
                clipsPageCount = 0;
                clipsHasMore = true;
                clipsPageSize = 10;
                clipsAdapter.clear();
                loadClips(clipsCursor);
            }
            if(followedRefresh != null)
            {
                // The followed list is cleared and its chain started from offset 0, passing the
                // counter just raised so every page of the chain is checked against this refresh.
                followedRefresh.setRefreshing(true);
                followedAdapter.clearAll();
                followedCursor = 0;
                loadFollowedStreams(0, refreshes);
            }
            if(channelsRefresh != null)
            {
                channelsAdapter.clearAll();
                channelsRefresh.setRefreshing(true);
                channelsTotal = -1;
                channelsPageOffset = 0;
                channelsPrevCount = 0;
                channelsHasMore = true;
                channelsThreshold = 10;
                loadTopChannels(channelsPageOffset);
            }
            if(gamesRefresh != null)
            {
                gamesRefresh.setRefreshing(true);
                gamesTotal = -1;
                gamesPageOffset = 0;
                gamesPrevCount = 0;
                gamesHasMore = true;
                gamesPageSize = 10;
                gamesAdapter.clear();
                loadTopGames(gamesPageOffset);
            }
        }
    }

    /**
     * Restarts clips, channels and games from their first page without raising refreshes and
     * without null checks, so onCreateView must have run first. Loads already pending from the
     * current refresh are still accepted, and the followed list is left alone.
     */
    public void restartRefresh()
    {
        clipsRefresh.setRefreshing(true);
        clipsTotal = -1;
        clipsCursor = "0";
        clipsPageCount = 0;
        clipsHasMore = true;
        clipsPageSize = 10;
        clipsAdapter.clear();
        loadClips(clipsCursor);
        channelsRefresh.setRefreshing(true);
        channelsTotal = -1;
        channelsPageOffset = 0;
        channelsPrevCount = 0;
        channelsHasMore = true;
        channelsThreshold = 10;
        channelsAdapter.clearAll();
        loadTopChannels(channelsPageOffset);
        gamesRefresh.setRefreshing(true);
        gamesTotal = -1;
        gamesPageOffset = 0;
        gamesPrevCount = 0;
        gamesHasMore = true;
        gamesPageSize = 10;
        gamesAdapter.clear();
        loadTopGames(gamesPageOffset);
    }

    /**
     * Shows the followed loading panel and rebuilds the pager pages when the view exists, then
     * runs a full refresh; the panel is turned off again by the followed callbacks or by the
     * logged-out branch of refreshAll.
     */
    public void showLoadingAndRefresh()
    {
        if (followedLoadingPanel != null)
        {
            followedLoadingPanel.setVisibility(View.VISIBLE);
            pagerAdapter.refreshPages();
        }
        refreshAll();
    }

    /**
     * Clears the followed list and turns off its indicators without changing refreshes. Each step
     * checks its own field for null, so the method can be called before the view exists.
     */
    public void hideLoading()
    {
        if (pagerAdapter != null)
            pagerAdapter.refreshPages();
        if (followedAdapter != null)
            followedAdapter.clearAll();
        if (followedRefresh != null)
            followedRefresh.setRefreshing(false);
        if (followedLoadingPanel != null)
            followedLoadingPanel.setVisibility(View.GONE);
    }

    /**
     * Asks the pager adapter to refresh its pages; it does nothing before the first onCreateView.
     */
    public void refreshPager()
    {
        if (pagerAdapter != null)
            pagerAdapter.refreshPages();
    }

    /**
     * The getters return the fields as they are, with no copy or null check; the network callbacks
     * and scroll listeners use them, so they return null before onCreateView has run.
     */
    public RelativeLayout getChannelsLoadingPanel()
    {
        return channelsLoadingPanel;
    }
    public SwipeRefreshLayout getChannelsRefresh()
    {
        return channelsRefresh;
    }
    public RelativeLayout getGamesLoadingPanel()
    {
        return gamesLoadingPanel;
    }
    public SwipeRefreshLayout getGamesRefresh()
    {
        return gamesRefresh;
    }
    public StreamListAdapter getFollowedAdapter()
    {
        return followedAdapter;
    }
    public SwipeRefreshLayout getFollowedRefresh()
    {
        return followedRefresh;
    }
    public RelativeLayout getFollowedLoadingPanel()
    {
        return followedLoadingPanel;
    }
    public GameCardAdapter getGamesAdapter()
    {
        return gamesAdapter;
    }
    public FixedGridLayoutManager getGamesLayoutManager()
    {
        return gamesLayoutManager;
    }
    public StreamListAdapter getChannelsAdapter()
    {
        return channelsAdapter;
    }
    public ClipsAdapter getClipsAdapter()
    {
        return clipsAdapter;
    }
}
