// Stand-in for android.support.v7.widget.RecyclerView (Android support library, not served here).
// Shows every row of its adapter as a real child view in a vertical, scrolling list.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    final ScrollView scroller;
    final LinearLayout rows;
    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    int pendingScrollPosition = NO_POSITION;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new ScrollView(context);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // A layout hint only: rows are laid out the same either way
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        while (!holders.isEmpty()) {
            removeLastRow();
        }
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        updateRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    // Brings the rows in line with the adapter: rows are reused, added or removed, then all are bound again
    @SuppressWarnings("unchecked")
    void updateRows() {
        int count = adapter != null ? adapter.getItemCount() : 0;
        while (holders.size() > count) {
            removeLastRow();
        }
        for (int i = 0; i < count; i++) {
            ViewHolder holder;
            if (i < holders.size()) {
                holder = holders.get(i);
            } else {
                // The parent passed is the inner LinearLayout and the view type is always 0; the
                // library passes the RecyclerView itself and getItemViewType(position).
                holder = adapter.onCreateViewHolder(rows, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
    }

    private void removeLastRow() {
        holders.remove(holders.size() - 1).position = NO_POSITION;
        rows.removeViewAt(rows.getChildCount() - 1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (pendingScrollPosition != NO_POSITION && pendingScrollPosition < rows.getChildCount()) {
            scroller.scrollTo(0, rows.getChildAt(pendingScrollPosition).getTop());
        }
        pendingScrollPosition = NO_POSITION;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.updateRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
