/*
 * GridView that, after setExpanded(true), measures itself tall enough for all of its items instead
 * of scrolling within a bounded height.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ExpandbleHeightGridView extends GridView {

    private boolean expanded = false;

    public ExpandbleHeightGridView(Context context) {
        super(context);
    }

    public ExpandbleHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExpandbleHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // MEASURED_SIZE_MASK with AT_MOST is the largest height a measure spec can carry, so
            // every row is measured; that height is then written into the layout params so the
            // parent keeps it.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST));
            getLayoutParams().height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

}
