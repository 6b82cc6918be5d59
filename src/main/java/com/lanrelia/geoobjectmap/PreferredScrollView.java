/*
 * A ScrollView that keeps a drag to itself once its scroll offset has moved more than about 5 dp
 * within one touch: it then asks its parents to stop intercepting touches. Every down or up event
 * resets this state, so each gesture starts free for the parents again.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

// 滚动距离超过一定值后, 阻止父容器拦截触摸事件的Scroll View
public class PreferredScrollView extends ScrollView
{
    // 本次触摸过程中是否已被判断为“正在拖动”
    private boolean isDragging = false;

    /**
     * -1 means no starting offset has been recorded for the current touch yet.
     */
    private int lastScrollY = -1;

    /**
     * 5 dp in pixels, e.g. 10 px at density 2.0.
     */
    private float touchSlop;

    {
        // The instance initializer runs after super(...) in each constructor, so getContext
        // already returns the context here.
        float scale = getContext().getResources().getDisplayMetrics().density;
        touchSlop = scale * 5.0f;
    }

    public PreferredScrollView(Context context)
    {
        super(context);
    }

    public PreferredScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PreferredScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN)
        {
            this.isDragging = false;
            // At the start and end of each gesture, parents are allowed to intercept again.
            this.getParent().requestDisallowInterceptTouchEvent(false);
            lastScrollY = -1;
        }
        // Interception itself is left to ScrollView; this override only resets state.
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        if (!this.isDragging)
        {
            // The first scroll change after a reset sets the baseline, so the threshold counts
            // from the first reported offset, not from the touch-down point.
            if (lastScrollY == -1)
            {
                // 记录本次触摸开始时的滚动位置
                lastScrollY = t;
            }
            else if (Math.abs(lastScrollY - t) > this.touchSlop)
            {
                // The flag stays set until the next down or up, so the disallow request is sent
                // once per drag.
                this.isDragging = true;
                this.getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        super.onScrollChanged(l, t, oldl, oldt);
    }
}
