package app.scroll;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * A class that's intended to be used as a base to build
 * an endless recycler view (linear, grid and staggered grid
 * based) where items are loaded in a paginated fashion.
 * Subclasses load the next page in {@link #onLoadMore}.
 * */
abstract public class EndlessScrollListener extends RecyclerView.OnScrollListener {

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    public int visibleThreshold = 10;
    // The current offset index of data you have loaded
    public int currentPage = 0;
    // The total number of items in the data set after the last load
    public int previousTotal = 0;
    // True if we are still waiting for the last set of data to load.
    public boolean loading = true;
    // Sets the starting page index
    public final int startingPageIndex = 0;

    /**
     * Base for endless lists. onLoadMore fires at most once per growth in item count.
     */
    public final RecyclerView.LayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {

        this.layoutManager = layoutManager;
    }

    public EndlessScrollListener(GridLayoutManager layoutManager) {

        this.layoutManager = layoutManager;
        // Threshold becomes items rather than rows: 10 × 3 spans = 30 items.
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    public EndlessScrollListener(StaggeredGridLayoutManager layoutManager) {

        this.layoutManager = layoutManager;
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }


    @Override
    public void onScrolled(final RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = 0;
        int totalItemCount = layoutManager.getItemCount();
        // Staggered grids report one last position per span, so the largest is used.
        // GridLayoutManager is tested before LinearLayoutManager because it extends it.
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            // get maximum element within the list
            lastVisibleItemPosition = findMaxValue(lastVisibleItemPositions);
        } else if (layoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }

        // A shrinking count means the data was replaced, so paging restarts. An empty list waits
        // for the first load.
        if (totalItemCount < previousTotal) {
            this.currentPage = startingPageIndex;

            this.previousTotal = totalItemCount;
            if (totalItemCount == 0) { this.loading = true; }
        }
        // A load counts as finished once the count grows past the last recorded total.
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
        }
        // Example: total 50, threshold 10, last visible 41 gives 51 > 50, so page 1 is requested.
        if (!loading
                && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }
    }

    /**
     * Call after clearing the data so the next load starts from the first page.
     */
    public void resetIndices(){
        this.currentPage = startingPageIndex;
        this.previousTotal = 0;
        this.loading = true;
    }

    public void reset() {
        resetIndices();
    }

    /**
     * Returns 0 for an empty array.
     */
    private int findMaxValue(int[] iArray) {
        int maxValue = 0;
        for(int i = 0;i < iArray.length;i++) {
            if(i == 0) {
                maxValue = iArray[i];
            }
            else {
                if(iArray[i] > maxValue) {
                    maxValue = iArray[i];
                }
            }
        }
        return maxValue;
    }

    /**
     * Defines the process for actually loading more data
     * based on page.
     * @param page The page to load
     * @param totalItemsCount The current number of items
     * @param view The scrolled view
     */
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
