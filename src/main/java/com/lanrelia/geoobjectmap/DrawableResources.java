package com.lanrelia.geoobjectmap;

/**
 * Drawable resource ids by name.
 */
public final class DrawableResources {
    public static final int error = R.drawable.error;
    public static final int loading = R.drawable.loading;
}
