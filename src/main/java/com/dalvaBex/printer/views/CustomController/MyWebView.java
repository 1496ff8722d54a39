/*
 * Passes each scroll change to one optional callback, after the WebView's own handling, with the
 * new horizontal and vertical offsets. Setting a callback replaces the previous one, and null
 * stops the reports.
 */
package com.dalvaBex.printer.views.CustomController;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that reports its scroll position (webPrint shows a back-to-top button while t > 0).
 */
public class MyWebView extends WebView {
    private ScrollCallback scrollCallback;

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedCallback(ScrollCallback callback) {
        this.scrollCallback = callback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollCallback != null) {
            scrollCallback.onScrolled(l, t);
        }
    }

    /**
     * l is the new horizontal scroll offset and t the new vertical one, in pixels.
     */
    public interface ScrollCallback {
        void onScrolled(int l, int t);
    }
}
