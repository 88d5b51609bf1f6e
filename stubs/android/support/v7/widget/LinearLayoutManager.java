// Stand-in for android.support.v7.widget.LinearLayoutManager (Android support library, not served here).
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    // Scrolls the row to the top at the next layout (rows have no place before one)
    public void scrollToPosition(int position) {
        recyclerView.pendingScrollPosition = position;
        recyclerView.requestLayout();
    }

    public int findFirstCompletelyVisibleItemPosition() {
        int top = recyclerView.scroller.getScrollY();
        int bottom = top + recyclerView.scroller.getHeight();
        for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
            View row = recyclerView.rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
