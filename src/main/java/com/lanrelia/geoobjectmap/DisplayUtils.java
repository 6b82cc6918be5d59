package com.lanrelia.geoobjectmap;

import android.content.Context;

public final class DisplayUtils {
    /**
     * Density-independent pixels to whole screen pixels, rounded to the nearest pixel.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
