// Stand-in for androidx.fragment.app.FragmentPagerAdapter: keeps one fragment per page in the given
// (platform) fragment manager and shows only the current one in the pager's container.
package androidx.fragment.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

public abstract class FragmentPagerAdapter {
    private final FragmentManager fm;
    private android.app.Fragment[] pages;

    public FragmentPagerAdapter(FragmentManager fm) {
        this.fm = fm;
    }

    public abstract Fragment getItem(int position);

    public abstract int getCount();

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /** Called by ViewPager. Pages still in the manager from an earlier view are found again by tag. */
    public void showPage(int containerId, int current) {
        FragmentTransaction t = fm.beginTransaction();
        if (pages == null) {
            pages = new android.app.Fragment[getCount()];
            for (int p = 0; p < pages.length; p++) {
                String tag = "pager:" + containerId + ":" + p;
                pages[p] = fm.findFragmentByTag(tag);
                if (pages[p] == null) t.add(containerId, pages[p] = getItem(p), tag);
            }
        }
        for (int p = 0; p < pages.length; p++) {
            if (p == current) t.show(pages[p]); else t.hide(pages[p]);
        }
        t.commit();
    }
}
