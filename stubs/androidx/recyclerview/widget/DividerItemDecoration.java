// Stand-in for androidx DividerItemDecoration: the theme's list divider drawn between the rows.
package androidx.recyclerview.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    public static final int VERTICAL = LinearLayout.VERTICAL;
    private final Drawable divider;

    /**
     * Orientation is ignored here, while the library sets the divider direction from it and
     * rejects other values.
     */
    public DividerItemDecoration(Context context, int orientation) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    void decorate(LinearLayout list) {
        list.setDividerDrawable(divider);
        list.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    }
}
