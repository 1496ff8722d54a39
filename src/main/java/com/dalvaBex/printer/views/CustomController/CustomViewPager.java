/*
 * A ViewPager whose swiping can be switched off at run time. While pagingEnabled is false, both
 * touch hooks return false without reaching ViewPager, so drags neither intercept child touches
 * nor change the page.
 */
package com.dalvaBex.printer.views.CustomController;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    private boolean pagingEnabled;//控制ViewPager是否可以滑动

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pagingEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {// 关闭滑动
        // The && short-circuit skips super entirely when paging is off, so ViewPager never begins
        // tracking a drag.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {// 关闭触摸事件
        return pagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
