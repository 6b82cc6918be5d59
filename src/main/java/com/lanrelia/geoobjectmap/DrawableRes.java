/*
 * Drawable resource ids as plain constants. error, progress and small_progress also appear in
 * DrawableResources, and both read the same R entries.
 */
package com.lanrelia.geoobjectmap;

public final class DrawableRes {
    public static final int error = R.drawable.error;
    public static final int ic_stamp_red = R.drawable.ic_stamp_red;
    public static final int progress = R.drawable.progress;
    public static final int small_progress = R.drawable.small_progress;
    public static final int user_icon_young_man_01 = R.drawable.user_icon_young_man_01;
}
