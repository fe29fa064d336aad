/*
 * Shows a grid of live streams for the category picked in MainActivity inside a full-screen
 * dialog, fetching 30 at a time. onCreateView resets the paging state and asks for page 0. After
 * that, a scroll listener asks for the next page whenever the user nears the end of the loaded
 * items. When the IRL setting is off, each response is filtered to drop streams whose game matches
 * excludedGame, then appended to the adapter on the main thread. The loading flag and
 * previousTotal together allow only one more page to be asked for until the item count grows.
 */
package app.chat.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.adapter.StreamListAdapter;
import app.chat.emoticon.AppSettings;
import app.net.api.HttpRequests;
import app.scroll.FragmentListener;
import app.ui.theme.DisplayUtils;

import lib.ui.toast.MessageToast;

import executor.AppExecutors;

import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Objects;

import org.telnovik.R;
import org.telnovik.gson.GameListings;
import org.telnovik.gson.Stream;
import org.telnovik.view.activity.MainActivity;
import org.telnovik.view.custom.FixedGridLayoutManager;

public class GamesFragment extends AppCompatDialogFragment {

    //Views
    public View rootView;
    public RecyclerView recyclerView;
    /**
     * Set only when the RecyclerView had no layout manager and an activity was present; the scroll
     * listener reads it for the first visible position.
     */
    public FixedGridLayoutManager layoutManager;
    public StreamListAdapter adapter;
    public FragmentListener listener;
    public RelativeLayout loadingPanel;

    //==================================================================================================================
    public final int maxItems = 4000;
    /**
     * Paging state shared by the scroll listener, onCreateView and loadStreams. page is the last
     * page asked for. previousTotal is the item count when the last page arrived. threshold sets
     * how close to the end a new page is requested and is reset to 10 in onCreateView. total is
     * the largest stream count reported, capped at maxItems.
     */
    public int itemCount, visibleCount, firstVisible, total=-1, page=0, previousTotal=0, threshold=30;
    /**
     * True while a page is pending; the scroll listener clears it once the adapter holds more
     * items than previousTotal.
     */
    public boolean loading = true;
    public String category = "";
    public final Gson gson;
    /**
     * Game name dropped from results, compared ignoring case, when the IRL setting is off.
     */
    public String excludedGame= "IRL";

    //==================================================================================================================
    public GamesFragment() {gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();}

    //==================================================================================================================
    public static GamesFragment newInstance() {
        return new GamesFragment();
    }

    //==================================================================================================================
    @Override
    public void onActivityCreated(Bundle sIS) {try {super.onActivityCreated(sIS);} catch (Exception ignored) {}}

    //==================================================================================================================
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement FragmentListener, which is handed to the adapter;
        // otherwise attaching fails with a ClassCastException.
        try {this.listener = (FragmentListener) context;}
        catch (ClassCastException e) {throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");}
    }

    //==================================================================================================================
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Works out the column count again for the new screen size and applies it to both the
        // adapter's image size and the grid span count.
        if(adapter != null && getActivity()!=null )
        {
            adapter.updateImageSize(DisplayUtils.getColumnCount(getActivity(), 600.0F));
            if(recyclerView != null) {
                recyclerView.setAdapter(adapter);
                FixedGridLayoutManager layoutManager = (FixedGridLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    layoutManager.setSpanCount(DisplayUtils.getColumnCount(getActivity(), 600.0F));
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    //==================================================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The category is read from a static field each time the view is created, so reopening the
        // dialog picks up the latest selection.
        category = MainActivity.selectedCategory;

        // The root view is kept across view creations, so the scroll listener is added only once.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.games_listing_fragment, container, false);
            this.loadingPanel = this.rootView.findViewById(R.id.loading_panel);
            this.recyclerView = this.rootView.findViewById(R.id.recycler_view);
            recyclerView.setBackground(null);
            recyclerView.hasFixedSize();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView,dx,dy);
                    visibleCount = recyclerView.getChildCount();
                    itemCount = adapter.getItemCount();
                    // With threshold 10, 30 items, 12 children on screen and the first visible
                    // item at position 8, the check below compares 30 - 12 = 18 with 8 + 10 = 18
                    // and asks for page 1, which the server receives as offset 30.
                    firstVisible = layoutManager.findFirstVisibleItemPosition();
                    // A count above previousTotal means the pending page has arrived, so loading
                    // is cleared and the new count is recorded. If a page adds no items, loading
                    // stays true and scrolling asks for no further page.
                    if (loading && (itemCount>previousTotal)) {loading = false; previousTotal = itemCount;}
                    // Load the next page once only a few items remain below the visible ones
                    if (!loading && (itemCount - visibleCount) <= (firstVisible + threshold)) {page++; loadStreams(page); loading = true;}
                }});
        }

        // The layout manager is made only once; a later view creation keeps the existing one.
        if(recyclerView.getLayoutManager()==null) {
            if (getActivity() != null) {layoutManager = new FixedGridLayoutManager(getActivity(), DisplayUtils.getColumnCount(getActivity(), 600.0F));}
            recyclerView.setLayoutManager(layoutManager);
        }

        // A new adapter is made on every view creation, so the grid starts empty, and the reset
        // below restarts paging from page 0.
        this.adapter = new StreamListAdapter(getActivity(), this.listener, this, false);
        if (getActivity()!=null) {adapter.updateImageSize(DisplayUtils.getColumnCount(getActivity(), 600.0F));}
        recyclerView.setAdapter(adapter);
        this.loadingPanel.setVisibility(View.VISIBLE);
        this.page = 0; this.previousTotal = 0; this.loading = true; this.threshold = 10; this.total = -1;
        loadStreams(this.page);

        return rootView;
    }

    //==================================================================================================================
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    //==================================================================================================================
    @Override
    public void onStart() {
        super.onStart();
        // Makes the dialog window fill the screen; any exception here, such as a null getDialog(),
        // is ignored.
        try {getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);}
        catch (Exception ignored) { }
    }

    //==================================================================================================================
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Removes the title bar before the dialog is shown; requireNonNull throws if the dialog
        // has no window.
        Dialog dialog = super.onCreateDialog(savedInstanceState); Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE); return dialog;
    }

    //==================================================================================================================
    private void loadStreams(final int page) {
        // A stored country of none, in any letter case, is sent as an empty string.
        String loc = AppSettings.getInstance(getActivity()).getCountry(); if(loc.equalsIgnoreCase("none")){loc="";}
        // Asks for 30 streams starting at page * 30; for example, page 2 starts at 60.
        HttpRequests.getGameStreams(page * 30, 30, loc, category, new HttpRequests.ResponseCallback() {@Override public void onResponse(Response response) {
            try {
                InputStream in = response.body().byteStream();
                final GameListings streams = gson.fromJson(new InputStreamReader(in, "UTF-8"), GameListings.class);
                if(streams!=null) {
                    // The total is capped at maxItems (4000) and cast to int, and a later response
                    // with a smaller count does not lower the stored total.
                    int total = (int)Math.min(maxItems, streams.total);
                    if (GamesFragment.this.total < total) {GamesFragment.this.total = total;}
                    // With IRL off, only streams whose game differs from excludedGame are kept,
                    // and the parsed list is refilled in place with them.
                    if (getActivity()!=null) {if (!AppSettings.getInstance(getActivity()).isIrlOn()){ArrayList<Stream> modified = new ArrayList<>();
                        if(streams.streams.size()>0){for (Stream stream : streams.streams) {if (!stream.game.equalsIgnoreCase(excludedGame)) {modified.add(stream);}}}
                        streams.streams.clear(); streams.streams.addAll(modified);
                    }} if(GamesFragment.this.isAdded() && getActivity()!=null) {
                        // The adapter is changed only while the fragment is attached, and always
                        // on the main thread.
                        AppExecutors.mainThread().execute(new Runnable() {@Override public void run() {
                            adapter.appendStreams(streams.streams); loadingPanel.setVisibility(View.GONE);
                            // If the adapter held 30 items and 25 arrive, the count becomes 55 and
                            // positions 30 to 54 are announced as inserted; an empty page falls
                            // back to a full refresh.
                            if(streams.streams.size()>0){adapter.notifyItemRangeInserted((adapter.getItemCount()-streams.streams.size()), streams.streams.size());}
                            else{adapter.notifyDataSetChanged();}
                        }});
                    }
                }
            } catch (Exception ignored) {
                // A parse error or a missing body shows the loading_fail toast and hides the
                // loading panel.
                if(getActivity()!=null) {
                    AppExecutors.mainThread().execute(new Runnable() {@Override public void run() {
                        try{if (getActivity() != null && !getActivity().isFinishing()){MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.loading_fail), Toast.LENGTH_SHORT, 3);}}
                        catch (Exception ignored){} loadingPanel.setVisibility(View.GONE);
                    }});
                }
            } response.close();
        }
        // A network failure is handled the same way: a loading_fail toast, and the loading panel
        // is hidden.
        @Override public void onFailure(IOException e) {
            if(getActivity()!=null) {
                AppExecutors.mainThread().execute(new Runnable() { @Override public void run() {
                    try {if (getActivity() != null && !getActivity().isFinishing()){MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.loading_fail), Toast.LENGTH_SHORT, 3);}}
                    catch (Exception ignored) {} loadingPanel.setVisibility(View.GONE);
                }});
            }
        }
        },getActivity());
    }
}
