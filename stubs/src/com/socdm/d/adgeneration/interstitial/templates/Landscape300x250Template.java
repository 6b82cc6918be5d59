/*
 * Plain stand-in for the Ad Generation SDK's landscape 300x250 interstitial template
 * (com.socdm.d.adgeneration.interstitial.templates.Landscape300x250Template).
 * getGapForDisplay(dp) is how many pixels a height of dp exceeds the display's height by.
 */
package com.socdm.d.adgeneration.interstitial.templates;

import android.content.Context;
import android.util.DisplayMetrics;

public class Landscape300x250Template {
    private final Context context;

    public Landscape300x250Template(Context context) {
        this.context = context;
    }

    public int getGapForDisplay(int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * metrics.density) - metrics.heightPixels;
    }
}
