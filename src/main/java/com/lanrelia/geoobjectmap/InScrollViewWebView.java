/*
 * A WebView that, on each touch event, asks its ancestors not to intercept the rest of the gesture
 * before normal handling. An enclosing scroll container then can't take over drags meant for the
 * web content.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class InScrollViewWebView extends WebView {

    public InScrollViewWebView(Context context) {
        super(context);
    }

    public InScrollViewWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InScrollViewWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }
}
