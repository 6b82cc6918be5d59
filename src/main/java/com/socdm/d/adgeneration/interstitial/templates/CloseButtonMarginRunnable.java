/*
 * Moves the close button upward by the gap that the template reports for the value 300, setting a
 * negative top margin on the button's LinearLayout parameters only when that gap is positive.
 */
package com.socdm.d.adgeneration.interstitial.templates;

import android.widget.LinearLayout;

import com.socdm.d.adgeneration.interstitial.templates.layout.CloseButtonLayout;

class CloseButtonMarginRunnable implements Runnable {

    final Landscape300x250Template template;
    final CloseButtonLayout closeButtonLayout;

    CloseButtonMarginRunnable(Landscape300x250Template template, CloseButtonLayout closeButtonLayout) {
        this.template = template;
        this.closeButtonLayout = closeButtonLayout;
    }

    @Override
    public void run() {
        final int gap = template.getGapForDisplay(300);
        // A gap of zero or less leaves the layout unchanged. A gap of 12 gives a top margin of
        // -12.
        if (gap > 0) {
            // This cast requires the button's parent to be a LinearLayout; any other parameter
            // type throws ClassCastException.
            LinearLayout.LayoutParams buttonLayoutParams =
                    (LinearLayout.LayoutParams) closeButtonLayout.getLayoutParams();
            buttonLayoutParams.setMargins(0, -gap, 0, 0);
            closeButtonLayout.setLayoutParams(buttonLayoutParams);
        }
    }

}
