package com.lanrelia.geoobjectmap;

/**
 * Two layout ids with consecutive values, 2131558400 and 2131558401.
 */
public final class LayoutIds2 {
    public static final int activity_info = 2131558400;
    public static final int activity_main = 2131558401;
}
