// Stand-in for material TabLayout: a row with one tab button per pager page title; a tap switches the page.
package com.google.android.material.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class TabLayout extends LinearLayout {

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * The tabs are built once from the adapter. Material TabLayout also follows page swipes and
     * adapter changes, but here the selected tab moves only on a tap.
     */
    public void setupWithViewPager(ViewPager pager) {
        removeAllViews();
        FragmentPagerAdapter adapter = pager.getAdapter();
        for (int p = 0; p < adapter.getCount(); p++) {
            final int page = p;
            Button tab = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
            tab.setText(adapter.getPageTitle(p));
            tab.setSelected(p == pager.getCurrentItem());
            tab.setOnClickListener(v -> {
                pager.setCurrentItem(page);
                for (int i = 0; i < getChildCount(); i++) getChildAt(i).setSelected(i == page);
            });
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
