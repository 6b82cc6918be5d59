/*
 * Colour resource ids held as plain constants for CommentAdapter.
 */
package com.lanrelia.geoobjectmap;

public final class ColorRes {
    public static final int already_liked = R.color.already_liked;
    public static final int text_comment_info = R.color.text_comment_info;
}
