/*
 * Shows the followers of the user whose name is stored in AppSettings as a grid in a full-screen
 * dialog, loading them in pages of 100. Each load first looks up that user name to get an id, then
 * asks for one page of follows at the given offset, and calls itself for the next page while more
 * remain, so every page repeats the id lookup. A load is tagged with the value of loads when it
 * starts. Pages from an older tag are not added and stop paging, so a refresh during a load shows
 * only the newer list. Network callbacks arrive off the main thread, so all adapter and view
 * changes are posted to AppExecutors.mainThread().
 */
package app.chat.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.annotation.Nullable;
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
import java.util.Objects;

import org.telnovik.R;
import org.telnovik.gson.Followers;
import org.telnovik.gson.UserID;
import org.telnovik.view.custom.FixedGridLayoutManager;

/**
 * A dialog fragment whose views and adapter sit in public fields and are reused when the view is
 * created again.
 */
public class FollowersFragment extends AppCompatDialogFragment {

    //==================================================================================================================
    public final Gson gson;
    /**
     * Holds the follows shown in the grid; it is made in onCreateView only when the RecyclerView
     * has no adapter yet.
     */
    public StreamListAdapter adapter;
    public FragmentListener listener;
    public LinearLayout root;
    public SwipeRefreshLayout swipeRefresh;
    public RelativeLayout loadingPanel;
    public RecyclerView recyclerView;
    /** Counts the loads started at offset 0; the pages of an earlier load are dropped. */
    private volatile int loads;

    //==================================================================================================================
    public FollowersFragment() {
        // With this Gson, only fields marked with @Expose are read when UserID and Followers are
        // parsed.
        gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    //==================================================================================================================
    public static FollowersFragment newInstance() {
        return new FollowersFragment();
    }

    //==================================================================================================================
    @Override
    public void onActivityCreated(Bundle sIS) {try {super.onActivityCreated(sIS);} catch (Exception ignored) {}}

    //==================================================================================================================
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement FragmentListener, which is handed to the adapter; any
        // other context fails at attach time with a ClassCastException.
        try {this.listener = (FragmentListener) context;}
        catch (ClassCastException e) {throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");}
    }

    //==================================================================================================================
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Works out the column count for the new screen size, passing 600 as the width argument to
        // DisplayUtils. It applies that count to the adapter's image size and to the grid span
        // count, then re-attaches the adapter so its items are laid out again.
        if (adapter != null && getActivity() != null) {
            adapter.updateImageSize(DisplayUtils.getColumnCount(getActivity(), 600.0F));
            if (recyclerView != null) {
                recyclerView.setAdapter(adapter);
                FixedGridLayoutManager lm = (FixedGridLayoutManager)recyclerView.getLayoutManager();
                if(lm!=null) lm.setSpanCount(DisplayUtils.getColumnCount(getActivity(), 600.0F));
            }
            adapter.notifyDataSetChanged();
        }
    }

    //==================================================================================================================
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The inflated layout is kept in root, so a view created again reuses the same widgets,
        // layout manager and adapter instead of inflating anew.
        if(root==null) {
            root = (LinearLayout) inflater.inflate(R.layout.followers_fragment, container, false);
            swipeRefresh = root.findViewById(R.id.swipeRefreshLayout);
            loadingPanel = root.findViewById(R.id.loading_panel);
            recyclerView = root.findViewById(R.id.recycler_view);
        }
        // The refresh listener is set on every call; a swipe-down runs refresh().
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {@Override public void onRefresh() {FollowersFragment.this.refresh();}});
        // Once setup is done, the adapter is always cleared and a new load starts with the next
        // value of loads, so pages still arriving from an earlier load are ignored.
        if (getActivity() != null) {
            if (recyclerView.getLayoutManager() == null) {
                FixedGridLayoutManager manager = new FixedGridLayoutManager(getActivity(), DisplayUtils.getColumnCount(getActivity(), 600.0F));
                recyclerView.setLayoutManager(manager);
            }
            if (recyclerView.getAdapter() == null) {
                adapter = new StreamListAdapter(getActivity(), this.listener, this, true);
                adapter.updateImageSize(DisplayUtils.getColumnCount(getActivity(), 600.0F));
                recyclerView.setAdapter(adapter);
                // The loading panel is shown only when a new adapter is made; refresh() uses the
                // swipe spinner instead.
                loadingPanel.setVisibility(View.VISIBLE);
            }
        } adapter.clearAll(); adapter.notifyDataSetChanged(); this.loadFollowers(0, ++loads);
        return root;
    }

    //==================================================================================================================
    @Override
    public void onStart()
    {
        super.onStart();
        // Makes the dialog window fill the screen; any exception here, such as a null getDialog()
        // when the fragment is not shown as a dialog, is ignored.
        try {getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);}
        catch (Exception ignored) { }
    }

    //==================================================================================================================
    private void refresh() {swipeRefresh.setRefreshing(true); adapter.clearAll(); this.loadFollowers(0, ++loads);}

    //==================================================================================================================
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Removes the title bar before the dialog is shown; requireNonNull throws if the dialog
        // has no window.
        Dialog dialog = super.onCreateDialog(savedInstanceState); Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE); return dialog;
    }

    //==================================================================================================================
    private void loadFollowers(final int offset, final int load)
    {
        // First request: looks up the stored user name and takes the id of the first user
        // returned. A parse error, an empty user list or a missing body falls into the catch
        // below, which shows the loading_fail toast and stops both progress indicators.
        HttpRequests.sendFormattedL(AppSettings.getInstance(getActivity()).getUserName(), new HttpRequests.ResponseCallback() {
            @Override
            public void onResponse(Response response)
            {
                try {
                    InputStream in = response.body().byteStream();
                    String userId = gson.fromJson(new InputStreamReader(in, "UTF-8"), UserID.class).users.get(0).id;
                    in.close();
                    if (userId != null) {
                        // Second request: up to 100 follows of that user, starting at offset.
                        HttpRequests.sendIfSetRange(userId, 100, offset, new HttpRequests.ResponseCallback() {
                            @Override
                            public void onResponse(Response response) {
                                try {
                                    InputStream in = response.body().byteStream();
                                    Followers followers = gson.fromJson(new InputStreamReader(in, "UTF-8"), Followers.class);
                                    // Adding is skipped when a newer load has started since this
                                    // one, so a refresh does not mix old and new pages.
                                    AppExecutors.mainThread().execute(new Runnable() { @Override public void run() { if (load == loads) adapter.addFollows(followers.follows); }});
                                    // Ends the loading state when all follows fit in one page (a
                                    // total of 100 or less) or when offset has reached the total.
                                    // With a total of 250, pages are asked for at offsets 0, 100,
                                    // 200 and 300. Only the one at 300 passes offset >= total and
                                    // hides the panel. This check does not look at the load tag.
                                    if((followers.total<101L || offset>=followers.total) && getActivity()!=null && isAdded()) {
                                        AppExecutors.mainThread().execute(new Runnable() { @Override public void run() {
                                            adapter.notifyDataSetChanged(); swipeRefresh.setRefreshing(false); loadingPanel.setVisibility(View.GONE);
                                        }});
                                    }
                                    // Page through the follows, 100 at a time
                                    if(followers.total > 100L && followers.total > offset && load == loads) {loadFollowers(offset+100, load);}
                                    in.close();
                                } catch (Exception ignored) {} response.close();
                            }
                            @Override
                            public void onFailure(IOException e) {
                                // A network failure on a page shows the loading_fail toast and
                                // stops both progress indicators, but only while the fragment is
                                // still attached.
                                if(getActivity()!=null && isAdded()) {
                                    AppExecutors.mainThread().execute(new Runnable() { @Override public void run() {
                                        try {if (getActivity() != null && !getActivity().isFinishing()){MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.loading_fail), Toast.LENGTH_SHORT, 3);}}
                                        catch (Exception ignored) {} loadingPanel.setVisibility(View.GONE); swipeRefresh.setRefreshing(false);
                                    }});
                                }
                            }
                        }, getActivity());
                    }
                } catch (Exception ignored) {
                    if(getActivity()!=null && isAdded()) {
                        AppExecutors.mainThread().execute(new Runnable() { @Override public void run() {
                            try {if (getActivity() != null && !getActivity().isFinishing()){MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.loading_fail), Toast.LENGTH_SHORT, 3);}}
                            catch (Exception ignored) {} loadingPanel.setVisibility(View.GONE); swipeRefresh.setRefreshing(false);
                        }});
                    }
                }
                // The lookup response is closed on both the success and the error path.
                response.close();
            }
            @Override
            public void onFailure(IOException e) {
                // A failure of the user-id lookup is handled the same way as a failed page.
                if(getActivity()!=null && isAdded()) {
                    AppExecutors.mainThread().execute(new Runnable() { @Override public void run() {
                        try {if (getActivity() != null && !getActivity().isFinishing()){MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.loading_fail), Toast.LENGTH_SHORT, 3);}}
                        catch (Exception ignored) {} loadingPanel.setVisibility(View.GONE); swipeRefresh.setRefreshing(false);
                    }});
                }
            }
        }, getActivity());
    }
}
