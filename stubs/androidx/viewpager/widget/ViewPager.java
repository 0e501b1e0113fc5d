// Stand-in for androidx.viewpager.widget.ViewPager: a frame holding the adapter's page fragments, showing the current one.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentPagerAdapter;

public class ViewPager extends FrameLayout {
    private FragmentPagerAdapter adapter;
    private int current;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentPagerAdapter adapter) {
        this.adapter = adapter;
        setCurrentItem(0);
    }

    public FragmentPagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return current;
    }

    /**
     * Neither clamps item nor checks the adapter, while the library keeps it within 0..count-1 and
     * does nothing without an adapter.
     */
    public void setCurrentItem(int item) {
        current = item;
        adapter.showPage(getId(), item);
    }
}
