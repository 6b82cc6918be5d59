/*
 * Drawable ids for shared code: CommentAdapter picks the start_1 to start_5 star images and the
 * unknown-user icon from here.
 */
package com.lanrelia.geoobjectmap;

/**
 * Drawable resource ids by name.
 */
public final class DrawableResources {
    public static final int error = R.drawable.error;
    public static final int loading = R.drawable.loading;
    public static final int progress = R.drawable.progress;
    public static final int small_progress = R.drawable.small_progress;
    /**
     * Chosen when a comment's reputation is exactly the string "1"; start_2 to start_5 match "2"
     * to "5".
     */
    public static final int start_1 = R.drawable.start_1;
    public static final int start_2 = R.drawable.start_2;
    public static final int start_3 = R.drawable.start_3;
    public static final int start_4 = R.drawable.start_4;
    public static final int start_5 = R.drawable.start_5;
    public static final int trash = R.drawable.trash;
    /**
     * Shown when a comment's icon name is null or resolves to no drawable.
     */
    public static final int user_icon_unknown = R.drawable.user_icon_unknown;
}
