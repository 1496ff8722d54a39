package com.dalvaBex.printer.views.CustomController;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dalvaBex.printer.R;

/**
 * The bottom tab bar of the main screen: one tab per pager page. A tap on a tab shows its page,
 * and the selected tab follows the pager when it is swiped.
 */
public class TabMenuLayout extends LinearLayout {
    private ViewPager viewPager;
    private OnTabMenuChangedListener listener;

    public TabMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * Builds one tab per page of the pager's adapter.
     *
     * @param titles tab texts; null takes R.array.main_tabs
     * @param icons  drawable ids shown above the texts; null shows none
     */
    public void setupWithViewPager(ViewPager pager, String[] titles, int[] icons) {
        this.viewPager = pager;
        if (titles == null) {
            titles = getResources().getStringArray(R.array.main_tabs);
        }
        removeAllViews();
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tab.setText(titles[i]);
            if (icons != null) {
                tab.setCompoundDrawablesWithIntrinsicBounds(0, icons[i], 0, 0);
            }
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(i == position);
            tab.setTextColor(getResources().getColor(i == position ? R.color.app_accent : R.color.text_secondary));
        }
        if (listener != null) {
            // main: the first page, menu: the last page ("more"), sub: a page in between.
            boolean main = position == 0;
            boolean menu = position == getChildCount() - 1;
            listener.onTabMenuChanged(main, !main && !menu, menu, position);
        }
    }

    public void setOnTabMenuChangedListener(OnTabMenuChangedListener listener) {
        this.listener = listener;
    }

    public interface OnTabMenuChangedListener {
        /**
         * Called when a tab becomes selected.
         *
         * @param itemId the position of the selected tab (and page)
         */
        void onTabMenuChanged(boolean main, boolean sub, boolean menu, int itemId);
    }
}
