// Stand-in for androidx RecyclerView: a scrolling vertical list that creates and binds a holder for
// every item when the adapter is set and again on each notifyDataSetChanged.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {
    private final LinearLayout list;
    private Adapter<?> adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Only stored here, since the list is always vertical, while the library lays out nothing
     * until a layout manager is set.
     */
    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
    }

    public void setAdapter(Adapter<?> adapter) {
        this.adapter = adapter;
        adapter.recyclerView = this;
        bindAll(adapter);
    }

    public void addItemDecoration(ItemDecoration decor) {
        decor.decorate(list);
    }

    /**
     * Creates and binds a holder for every item and reuses none, while the library binds only
     * visible rows and recycles holders.
     */
    private <VH extends ViewHolder> void bindAll(Adapter<VH> adapter) {
        list.removeAllViews();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            VH holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            list.addView(holder.itemView);
        }
    }

    public static abstract class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null && recyclerView.adapter == this) recyclerView.bindAll(this);
        }
    }

    public static abstract class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public static abstract class LayoutManager {
    }

    public static abstract class ItemDecoration {
        abstract void decorate(LinearLayout list);
    }
}
