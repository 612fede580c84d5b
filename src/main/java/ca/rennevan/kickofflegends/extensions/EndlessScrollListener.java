package ca.rennevan.kickofflegends.extensions;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled near its end. The caller loads page 1 itself, so the
 * first request is for page 2, once page 1 has arrived. When the list gets shorter (a new adapter), the
 * count starts over at page 1. A page that adds no rows ends the requests.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    /** How many rows may remain below the last visible one before the next page is asked for. */
    private static final int VISIBLE_THRESHOLD = 5;

    private int currentPage = 1;
    private int previousTotal = 0;
    /** True while the rows of currentPage have not arrived. */
    private boolean loading = true;

    /** Returns true when a load was started. */
    public abstract boolean onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount < previousTotal) {
            currentPage = 1;
            previousTotal = totalItemCount;
            loading = totalItemCount == 0;
        }
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        if (!loading && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount
                && onLoadMore(currentPage + 1, totalItemCount)) {
            currentPage++;
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
