/*
 * Shows a full-screen search dialog that queries one of three categories, channels, games or live
 * streams, picked by three mutually exclusive check boxes, and lists the results in one of three
 * grids. Submitting a query does four things: it clears every adapter, increments the query
 * counter, resets paging and calls loadPage for page 0. Scrolling the channel or stream grid near
 * its end calls loadPage again with the next page index. loadPage chooses the request from the
 * current category, parses the body with Gson inside the request callback, and posts the adapter
 * and visibility changes through the main-thread executor. Each posted update compares the query
 * count captured at send time with the current one, so pages from an older query are dropped.
 */
package app.chat.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.Response;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.adapter.GameCardAdapter;
import app.adapter.StreamListAdapter;
import app.scroll.FragmentListener;
import app.net.api.HttpRequests;
import app.chat.emoticon.AppSettings;
import app.ui.theme.DisplayUtils;

import androidx.appcompat.app.AppCompatDialogFragment;
import lib.ui.toast.MessageToast;
import executor.AppExecutors;

import org.telnovik.R;
import org.telnovik.gson.Game;
import org.telnovik.gson.SearchGame;
import org.telnovik.gson.SearchPeople;
import org.telnovik.gson.SearchTopStreams;
import org.telnovik.gson.Stream;
import org.telnovik.view.custom.FixedGridLayoutManager;

/**
 * The inflated view is kept in rootView across onCreateView calls, so the adapters, scroll
 * listeners and paging state live as long as the fragment instance rather than the view.
 */
public class SearchFragment extends AppCompatDialogFragment {

    /**
     * Upper bound on the totals a response reports; for example a reported total of 12000 is
     * stored as 4000 in channelsTotal or streamsTotal, while 900 is kept as it is.
     */
    public final int maxTotal = 4000;

    public final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * Category used by the next loadPage call: "people", "games" or "live". The check box
     * listeners set it, and loadPage compares it case-insensitively. The default matches the
     * channel box, which starts checked.
     */
    public String category = "people";

    /**
     * Last submitted query text; the scroll listeners reuse it to fetch further pages of the same
     * search.
     */
    public String query = "";

    /** Counts the submitted queries; a page asked for before the latest one is dropped. */
    private int queries;

    /**
     * loadingPanel is shown on submit and hidden by every result and failure handler; searchLayout
     * receives the theme color in onCreateView.
     */
    public RelativeLayout loadingPanel, searchLayout;

    public View rootView;

    /**
     * Host context cast in onAttach and handed to all three adapters.
     */
    public FragmentListener listener;

    /* STREAM LIST */
    public StreamListAdapter streamAdapter;
    public RecyclerView streamsRecycler;
    public FixedGridLayoutManager streamsLayoutManager;
    /**
     * True from the moment a page is requested until the adapter's count grows past
     * streamsPreviousTotal. It starts true, so the scroll listener requests nothing before the
     * first page has arrived.
     */
    public boolean streamsLoading = true;
    /**
     * Page index of the last stream request; loadPage turns it into an item offset of offset * 25.
     */
    public int streamsOffset = 0;
    /**
     * Adapter item count recorded when the previous page landed; a larger count clears
     * streamsLoading.
     */
    public int streamsPreviousTotal = 0;
    public int streamsVisibleCount;
    public int streamsTotalCount;
    public int streamsFirstVisible;
    /**
     * Number of items before the end at which the next page is requested, equal to the page size
     * of 25.
     */
    public int streamsThreshold = 25;
    /**
     * Largest capped total reported by a live-stream response, and -1 until one arrives. Responses
     * only ever raise it, and submitting a new query does not reset it.
     */
    public int streamsTotal = -1;

    /* CHANNELS LIST */
    public StreamListAdapter channelAdapter;
    public RecyclerView channelsRecycler;
    public FixedGridLayoutManager channelsLayoutManager;
    /**
     * The channel paging fields follow the same rules and starting values as the stream fields
     * above, but apply to the channel grid.
     */
    public boolean channelsLoading = true;
    public int channelsOffset = 0;
    public int channelsPreviousTotal = 0;
    public int channelsVisibleCount;
    public int channelsTotalCount;
    public int channelsFirstVisible;
    public int channelsThreshold = 25;
    /**
     * Largest capped total reported by a people response, -1 until one arrives; responses only
     * raise it.
     */
    public int channelsTotal = -1;

    /* GAME LIST */
    public GameCardAdapter gameAdapter;
    public RecyclerView gamesRecycler;

    /**
     * Game name removed from game and live-stream results when the IRL setting is off. The match
     * is case-insensitive, so "irl" is dropped as well.
     */
    public String excludedGame = "IRL";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Any exception from the superclass call is swallowed here, so it does not propagate out
        // of this lifecycle step.
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception ignored) {}
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host must implement FragmentListener. If the cast fails, a new ClassCastException
        // carrying the host's toString is thrown, so attaching fails immediately.
        try {
            this.listener = (FragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Recomputes the grid columns after a configuration change. It passes 250.0f for games and
     * 600.0f for channels and streams to the DisplayUtils span calculations, applies those values
     * to the adapters' sizes and the layout managers' span counts, and sets each adapter again.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Before the first onCreateView the adapters are null, so there is nothing to resize yet.
        if (gameAdapter == null || channelAdapter == null || streamAdapter == null) return;
        if (getActivity() == null) return;

        gameAdapter.updateCellSize(DisplayUtils.calculateGameSpanCount(getActivity(), 250.0f));
        channelAdapter.updateImageSize(DisplayUtils.calculateStreamSpanCount(getActivity(), 600.0f));
        streamAdapter.updateImageSize(DisplayUtils.calculateStreamSpanCount(getActivity(), 600.0f));

        // Span counts are changed only when all three grids exist; the adapter sizes above are
        // updated regardless.
        if (gamesRecycler != null && channelsRecycler != null && streamsRecycler != null) {
            FixedGridLayoutManager layoutManager0 = (FixedGridLayoutManager) gamesRecycler.getLayoutManager();
            if (layoutManager0 != null) {
                layoutManager0.setSpanCount(DisplayUtils.calculateGameSpanCount(getActivity(), 250.0f));
            }

            FixedGridLayoutManager layoutManager1 = (FixedGridLayoutManager) channelsRecycler.getLayoutManager();
            if (layoutManager1 != null) {
                layoutManager1.setSpanCount(DisplayUtils.calculateStreamSpanCount(getActivity(), 600.0f));
            }

            FixedGridLayoutManager layoutManager2 = (FixedGridLayoutManager) streamsRecycler.getLayoutManager();
            if (layoutManager2 != null) {
                layoutManager2.setSpanCount(DisplayUtils.calculateStreamSpanCount(getActivity(), 600.0f));
            }

            // Setting the same adapter again makes each RecyclerView discard its current item
            // views and bind new ones, which then pick up the updated sizes.
            gamesRecycler.setAdapter(gameAdapter);
            channelsRecycler.setAdapter(channelAdapter);
            streamsRecycler.setAdapter(streamAdapter);
        }

        gameAdapter.notifyDataSetChanged();
        channelAdapter.notifyDataSetChanged();
        streamAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The whole setup block runs only on the first call; later calls return the cached
        // rootView after the size and color refresh below.
        if (rootView == null)  {
            rootView = inflater.inflate(R.layout.search_twitch_fragment, container, false);

            final SearchView searchView = (SearchView)rootView.findViewById(R.id.search_view);

            // The submit button is shown and the field is expanded from the start, so no extra tap
            // is needed before typing.
            searchView.setSubmitButtonEnabled(true);
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    channelAdapter.clearAll();
                    gameAdapter.clear();
                    streamAdapter.clearAll();

                    channelAdapter.notifyDataSetChanged();
                    gameAdapter.notifyDataSetChanged();
                    streamAdapter.notifyDataSetChanged();

                    SearchFragment.this.query = query;
                    // Requests already in flight captured the old count, so their posted updates
                    // return without touching the adapters.
                    queries++;

                    // A new query pages from its own first page.
                    streamsOffset = 0;
                    streamsPreviousTotal = 0;
                    // Loading is set back to true so the scroll listeners wait for the first page
                    // before asking for page 1.
                    streamsLoading = true;
                    channelsOffset = 0;
                    channelsPreviousTotal = 0;
                    channelsLoading = true;

                    loadPage(query, 0);

                    loadingPanel.setVisibility(View.VISIBLE);

                    // Returning false lets the SearchView carry out its own default submit
                    // handling as well.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing alone starts no request; only a submit does.
                    return false;
                }
            });

            //Styling
            ImageView searchIcon = (ImageView)searchView.findViewById(R.id.search_mag_icon);
            searchIcon.setColorFilter(Color.WHITE);

            ImageView searchGo = (ImageView)searchView.findViewById(R.id.search_go_btn);
            searchGo.setColorFilter(Color.WHITE);

            // These three child lookups share one guarded block. If any of them returns null, the
            // dereference throws, the exception is caught, and the views after it in the block
            // keep their default colors.
            try {
                AppCompatTextView searchBadge = searchView.findViewById(R.id.search_badge);
                searchBadge.setBackgroundColor(Color.WHITE);

                ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_button);
                searchButton.setColorFilter(Color.WHITE);

                ImageView voiceBtn = (ImageView) searchView.findViewById(R.id.search_voice_btn);
                voiceBtn.setColorFilter(Color.WHITE);
            } catch (Exception ignored) {}

            ImageView closeBtn = (ImageView)searchView.findViewById(R.id.search_close_btn);
            closeBtn.setColorFilter(Color.WHITE);

            TextView searchText = (TextView)searchView.findViewById(R.id.search_src_text);
            searchText.setTextColor(Color.WHITE);
            // The text field takes focus as soon as the view is built.
            searchText.requestFocus();

            EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);

            // Uses reflection to write 0 into TextView's private cursor drawable resource field.
            // If the field is missing or cannot be written, the exception is ignored and the
            // default cursor stays.
            try {
                Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(searchEditText, 0);
            } catch (Exception ignored) {}
            //End styling

            searchLayout = (RelativeLayout)rootView.findViewById(R.id.search_layout);

            loadingPanel = (RelativeLayout) rootView.findViewById(R.id.loading_panel);

            final CheckBox channel = (CheckBox)rootView.findViewById(R.id.channel);
            final CheckBox games = (CheckBox)rootView.findViewById(R.id.games);
            final CheckBox live = (CheckBox)rootView.findViewById(R.id.live);

            // The box is checked before any listener is attached, so no listener runs here;
            // category already defaults to "people" to match.
            channel.setChecked(true);

            channel.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each box unchecks the other two when it becomes checked. The unchecked
                    // events that follow do nothing, because every listener acts only on a checked
                    // box. Unchecking the active box by hand leaves category unchanged, so the
                    // last checked category stays in effect.
                    if(buttonView.isChecked())
                    {
                        category = "people";
                        live.setChecked(false);
                        games.setChecked(false);
                    }
                }
            });

            games.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(buttonView.isChecked())
                    {
                        category = "games";
                        channel.setChecked(false);
                        live.setChecked(false);
                    }
                }
            });

            live.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(buttonView.isChecked())
                    {
                        category = "live";
                        channel.setChecked(false);
                        games.setChecked(false);
                    }
                }
            });

            //Streams Recycler List
            streamsRecycler = (RecyclerView) rootView.findViewById(R.id.recycler_streams);
            streamsRecycler.setHasFixedSize(true);

            // The column count comes from DisplayUtils with 600.0f, the same value
            // onConfigurationChanged uses for this grid.
            streamsLayoutManager = new FixedGridLayoutManager(getActivity(), DisplayUtils.calculateStreamSpanCount(getActivity(), 600.0f));
            streamsRecycler.setLayoutManager(streamsLayoutManager);

            streamAdapter = new StreamListAdapter(getActivity(), listener, this, false);
            streamsRecycler.setAdapter(streamAdapter);

            // Paging starts from page 0 with no known total whenever the view is first built.
            streamsOffset = 0;
            streamsPreviousTotal = 0;
            streamsLoading = true;
            streamsThreshold = 25;
            streamsTotal = -1;

            streamsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Each scroll reads three values: how many item views are attached, how many
                    // items the adapter holds, and the first visible position. These feed the
                    // loading check and the near-end check below.
                    streamsVisibleCount = recyclerView.getChildCount();
                    streamsTotalCount = streamAdapter.getItemCount();
                    streamsFirstVisible = streamsLayoutManager.findFirstVisibleItemPosition();

                    if (streamsLoading) {
                        // The first page to arrive after a request raises the count past the
                        // recorded total, which clears the loading flag and records the new count.
                        // If a page comes back empty the count never grows, so no further pages
                        // are requested for this query.
                        if (streamsTotalCount > streamsPreviousTotal) {
                            streamsLoading = false;
                            streamsPreviousTotal = streamsTotalCount;
                        }
                    }

                    // Example: with 50 items, 6 attached and first visible position 20, 50 - 6 =
                    // 44 and 20 + 25 = 45. Since 44 <= 45, the next page is requested. With 100
                    // items the left side is 94 and nothing happens.
                    if (!streamsLoading && (streamsTotalCount - streamsVisibleCount)
                            <= (streamsFirstVisible + streamsThreshold)) {
                        // End has been reached
                        streamsOffset++;
                        // loadPage dispatches on the current category field, not on which grid was
                        // scrolled.
                        if (query != null) {
                            loadPage(query, streamsOffset);
                        }

                        // Set right after the request so further scroll events cannot ask for
                        // another page until the adapter has grown.
                        streamsLoading = true;
                    }
                }
            });
            //End streams Recycler List

            //Channels Recycler List
            channelsRecycler = (RecyclerView) rootView.findViewById(R.id.recycler_view_channels);
            channelsRecycler.setHasFixedSize(true);

            channelsLayoutManager = new FixedGridLayoutManager(getActivity(), DisplayUtils.calculateStreamSpanCount(getActivity(), 600.0f));
            channelsRecycler.setLayoutManager(channelsLayoutManager);

            channelAdapter = new StreamListAdapter(getActivity(), listener, this, false);
            channelsRecycler.setAdapter(channelAdapter);

            channelsOffset = 0;
            channelsPreviousTotal = 0;
            channelsLoading = true;
            channelsThreshold = 25;
            channelsTotal = -1;

            channelsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // The same loading and near-end checks as the stream grid, using the channel
                    // fields and adapter.
                    channelsVisibleCount = recyclerView.getChildCount();
                    channelsTotalCount = channelAdapter.getItemCount();
                    channelsFirstVisible = channelsLayoutManager.findFirstVisibleItemPosition();

                    if (channelsLoading) {
                        if (channelsTotalCount > channelsPreviousTotal) {
                            channelsLoading = false;
                            channelsPreviousTotal = channelsTotalCount;
                        }
                    }

                    if (!channelsLoading && (channelsTotalCount - channelsVisibleCount)
                            <= (channelsFirstVisible + channelsThreshold)) {
                        // End has been reached
                        channelsOffset++;
                        if (query != null) {
                            loadPage(query, channelsOffset);
                        }

                        channelsLoading = true;
                    }
                }
            });
            //End channels Recycler List

            gamesRecycler = (RecyclerView) rootView.findViewById(R.id.recycler_view_games);

            // The initial column count uses 600.0f; onConfigurationChanged later recalculates it
            // with 250.0f. The games grid has no scroll listener, and the games request carries no
            // offset.
            FixedGridLayoutManager layoutManager = new FixedGridLayoutManager(getActivity(), DisplayUtils.calculateGameSpanCount(getActivity(), 600.0f));
            gamesRecycler.setLayoutManager(layoutManager);

            gameAdapter = new GameCardAdapter(getActivity(), listener, this, true);
            gamesRecycler.setAdapter(gameAdapter);
        }

        // Runs on every onCreateView call, including when rootView is reused, so image and cell
        // sizes follow the current screen.
        if (getActivity() != null) {
            gameAdapter.updateCellSize(DisplayUtils.calculateGameSpanCount(getActivity(), 250.0f));
            channelAdapter.updateImageSize(DisplayUtils.calculateStreamSpanCount(getActivity(), 600.0f));
            streamAdapter.updateImageSize(DisplayUtils.calculateStreamSpanCount(getActivity(), 600.0f));
        }

        // The theme color is read from the settings each time the view is requested.
        searchLayout.setBackgroundColor(AppSettings.getInstance(getActivity()).getThemeColor());

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Stretches the dialog window to fill the screen in both directions. If the dialog or
            // window is absent, or the feature request is refused at this stage, the exception is
            // ignored.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ignored) {}
    }

    /**
     * Sends one request for the current category. For people and live searches the page index
     * becomes an item offset with 25 items per page, so page 2 asks for items 50 to 74. Each
     * callback parses the body, wraps or filters the items, and posts the UI update to the main
     * thread.
     */
    private void loadPage(String query, final int offset) {
        // Counter captured at send time. Each posted update compares it with queries and returns
        // if a newer search has been submitted since.
        final int load = queries;
        if (category.equalsIgnoreCase("people")) {
            HttpRequests.sendWithIds(offset * 25, 25, query, new HttpRequests.ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    try {
                        // The body is decoded as UTF-8 and parsed directly from the stream,
                        // without reading it into a string first.
                        InputStreamReader isr = new InputStreamReader(response.body().byteStream(), "UTF-8");
                        final SearchPeople result = gson.fromJson(isr, SearchPeople.class);

                        if (result != null) {

                            // The total is capped before the int cast, so 12000 becomes 4000, and
                            // it replaces channelsTotal only when larger.
                            int newTotal = (int) Math.min(maxTotal, result.total);
                            if (channelsTotal < newTotal) channelsTotal = newTotal;

                            final List<Stream> streams = new ArrayList<>();

                            // Each channel is wrapped in an otherwise empty Stream so the channel
                            // grid can reuse StreamListAdapter.
                            for (int i = 0; i < result.channels.size(); i++) {
                                Stream st = new Stream();
                                st.channel = result.channels.get(i);
                                streams.add(st);
                            }

                            // Nothing is posted when the fragment is no longer added or has no
                            // activity.
                            if (SearchFragment.this.isAdded() && getActivity() != null) {
                                AppExecutors.mainThread().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (load != queries) return;
                                        if (result.channels == null) return;

                                        channelAdapter.appendStreams(streams);

                                        loadingPanel.setVisibility(View.GONE);

                                        channelsRecycler.setVisibility(View.VISIBLE);
                                        gamesRecycler.setVisibility(View.GONE);
                                        streamsRecycler.setVisibility(View.GONE);

                                        if (result.channels.size() > 0) {
                                            // The range start is the new count minus the page
                                            // size: 25 items before plus 25 appended gives start
                                            // 25, count 25. An empty page falls back to a full
                                            // refresh.
                                            channelAdapter.notifyItemRangeInserted(channelAdapter.getItemCount() - result.channels.size(), result.channels.size());
                                        } else {
                                            channelAdapter.notifyDataSetChanged();
                                        }

                                        // An empty adapter after the update means the search found
                                        // nothing, and a toast says so; any exception while
                                        // showing it is ignored.
                                        if (channelAdapter.getItemCount() == 0) {
                                            try {
                                                if (getActivity() != null && !getActivity().isFinishing()) {
                                                    MessageToast.show(getActivity(),
                                                            getActivity().getResources().getString(R.string.nothing_here), 0, 4);
                                                }
                                            } catch (Exception ignored) {}
                                        }
                                    }
                                });
                            }
                        }
                    } catch (final Exception ex) {
                        // A parse or processing error lands here. It shows a loading-failure
                        // toast, hides the spinner and hides all three grids.
                        if (getActivity() != null) {
                            AppExecutors.mainThread().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (getActivity() != null && !getActivity().isFinishing()) {
                                            MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.loading_fail), 0, 3);
                                        }
                                    } catch (Exception ignored) {}
                                    loadingPanel.setVisibility(View.GONE);

                                    gamesRecycler.setVisibility(View.GONE);
                                    streamsRecycler.setVisibility(View.GONE);
                                    channelsRecycler.setVisibility(View.GONE);
                                }
                            });
                        }
                    }

                    // Runs after both the success path and the error path, so the response is
                    // closed either way.
                    response.close();
                }

                @Override
                public void onFailure(IOException exception) {
                    // A network failure gets the same toast and hidden views as the error path
                    // above.
                    if (getActivity() != null) {
                        AppExecutors.mainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.loading_fail), 0, 3);
                                    }
                                } catch (Exception ignored) {}
                                loadingPanel.setVisibility(View.GONE);

                                gamesRecycler.setVisibility(View.GONE);
                                streamsRecycler.setVisibility(View.GONE);
                                channelsRecycler.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }, getActivity());
        } else if (category.equalsIgnoreCase("games")) {
            // The game search sends only the query text; the page index is not passed.
            HttpRequests.sendFormatted(query, new HttpRequests.ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    try {
                        InputStreamReader isr = new InputStreamReader(response.body().byteStream(), "UTF-8");
                        final SearchGame result = gson.fromJson(isr, SearchGame.class);

                        if (getActivity() != null && result != null && result.games != null) {

                            // With the IRL setting off, games whose name matches excludedGame are
                            // removed; for example [IRL, Chess] becomes [Chess]. The list is
                            // emptied and refilled in place, so the posted update below sees the
                            // filtered list.
                            if (!AppSettings.getInstance(getActivity()).isIrlOn()) {
                                List<Game> temp = new ArrayList<Game>();

                                if (result.games.size() > 0) {
                                    for (Game game : result.games) {
                                        if (!game.name.equalsIgnoreCase(excludedGame)) {
                                            temp.add(game);
                                        }
                                    }
                                }

                                result.games.clear();
                                result.games.addAll(temp);
                            }
                        }

                        if (SearchFragment.this.isAdded() && getActivity() != null) {
                            AppExecutors.mainThread().execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (load != queries) return;
                                    // The null checks cover a missing body or a missing list. When
                                    // there are no new games, only a full refresh is issued before
                                    // the empty-result toast check.
                                    if (result != null && result.games != null && result.games.size() > 0) {
                                        gameAdapter.addGames(result.games);
                                        // The insert range starts at the new count minus the
                                        // number of games just added.
                                        gameAdapter.notifyItemRangeInserted(gameAdapter.getItemCount() - result.games.size(), result.games.size());
                                    } else {
                                        gameAdapter.notifyDataSetChanged();
                                    }

                                    gamesRecycler.setVisibility(View.VISIBLE);
                                    streamsRecycler.setVisibility(View.GONE);
                                    channelsRecycler.setVisibility(View.GONE);

                                    loadingPanel.setVisibility(View.GONE);

                                    if (gameAdapter.getItemCount() == 0) {
                                        try {
                                            if (getActivity() != null && !getActivity().isFinishing()) {
                                                MessageToast.show(getActivity(),
                                                        getActivity().getResources().getString(R.string.nothing_here), 0, 4);
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                            });
                        }
                    } catch (final Exception ex) {
                        if (getActivity() != null) {
                            AppExecutors.mainThread().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (getActivity() != null && !getActivity().isFinishing()) {
                                            MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.loading_fail), 0, 3);
                                        }
                                    } catch (Exception ignored) {}
                                    loadingPanel.setVisibility(View.GONE);

                                    gamesRecycler.setVisibility(View.GONE);
                                    streamsRecycler.setVisibility(View.GONE);
                                    channelsRecycler.setVisibility(View.GONE);
                                }
                            });
                        }
                    }

                    response.close();
                }

                @Override
                public void onFailure(IOException exception) {
                    if (getActivity() != null) {
                        AppExecutors.mainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.loading_fail), 0, 3);
                                    }
                                } catch (Exception ignored) {}
                                loadingPanel.setVisibility(View.GONE);

                                gamesRecycler.setVisibility(View.GONE);
                                streamsRecycler.setVisibility(View.GONE);
                                channelsRecycler.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }, getActivity());
        } else if (category.equalsIgnoreCase("live")) {
            // A country setting of "none" is sent as an empty string.
            String country = AppSettings.getInstance(getActivity()).getCountry();
            if (country.equalsIgnoreCase("none")) {
                country = "";
            }

            // The live search sends the item offset, a page size of 25, the country and the query.
            HttpRequests.sendWithIdsAndName(offset * 25, 25, country, query, new HttpRequests.ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    try {
                        InputStreamReader isr = new InputStreamReader(response.body().byteStream(), "UTF-8");
                        final SearchTopStreams result = gson.fromJson(isr, SearchTopStreams.class);

                        if (result != null) {

                            // Capped at maxTotal before the int cast; it replaces streamsTotal
                            // only when larger.
                            int newTotal = (int) Math.min(maxTotal, result.total);
                            if (streamsTotal < newTotal) streamsTotal = newTotal;

                            if (getActivity() != null && result.streams != null) {

                                // With the IRL setting off, streams whose game matches
                                // excludedGame are removed from the list in place before it is
                                // handed to the adapter.
                                if (!AppSettings.getInstance(getActivity()).isIrlOn()) {
                                    List<Stream> temp = new ArrayList<Stream>();

                                    if (result.streams.size() > 0) {
                                        for (Stream stream : result.streams) {
                                            if (!stream.game.equalsIgnoreCase(excludedGame)) {
                                                temp.add(stream);
                                            }
                                        }
                                    }

                                    result.streams.clear();
                                    result.streams.addAll(temp);
                                }
                            }

                            if (SearchFragment.this.isAdded() && getActivity() != null) {
                                AppExecutors.mainThread().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (load != queries) return;
                                        if (result.streams == null) return;

                                        streamAdapter.appendStreams(result.streams);

                                        loadingPanel.setVisibility(View.GONE);

                                        streamsRecycler.setVisibility(View.VISIBLE);
                                        gamesRecycler.setVisibility(View.GONE);
                                        channelsRecycler.setVisibility(View.GONE);

                                        if (result.streams.size() > 0) {
                                            // As with channels, the insert range starts at the new
                                            // count minus the page size; an empty page triggers a
                                            // full refresh instead.
                                            streamAdapter.notifyItemRangeInserted(streamAdapter.getItemCount() - result.streams.size(), result.streams.size());
                                        } else {
                                            streamAdapter.notifyDataSetChanged();
                                        }

                                        if (streamAdapter.getItemCount() == 0) {
                                            try {
                                                if (getActivity() != null && !getActivity().isFinishing()) {
                                                    MessageToast.show(getActivity(),
                                                            getActivity().getResources().getString(R.string.nothing_here), 0, 4);
                                                }
                                            } catch (Exception ignored) {}
                                        }
                                    }
                                });
                            }
                        }
                    } catch (final Exception ex) {
                        if (getActivity() != null) {
                            AppExecutors.mainThread().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (getActivity() != null && !getActivity().isFinishing()) {
                                            MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.loading_fail), 0, 3);
                                        }
                                    } catch (Exception ignored) {}
                                    loadingPanel.setVisibility(View.GONE);

                                    gamesRecycler.setVisibility(View.GONE);
                                    streamsRecycler.setVisibility(View.GONE);
                                    channelsRecycler.setVisibility(View.GONE);
                                }
                            });
                        }
                    }

                    response.close();
                }

                @Override
                public void onFailure(IOException exception) {
                    if (getActivity() != null) {
                        AppExecutors.mainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.loading_fail), 0, 3);
                                    }
                                } catch (Exception ignored) {}
                                loadingPanel.setVisibility(View.GONE);

                                gamesRecycler.setVisibility(View.GONE);
                                streamsRecycler.setVisibility(View.GONE);
                                channelsRecycler.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }, getActivity());
        }
    }

    /**
     * Creates the fragment without an arguments bundle; all setup happens in onCreateView.
     */
    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Asks for a window without a title bar right after the dialog is created, before any
        // content is set on it.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        //noinspection ConstantConditions
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
