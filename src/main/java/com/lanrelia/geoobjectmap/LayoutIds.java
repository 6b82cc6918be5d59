package com.lanrelia.geoobjectmap;

public final class LayoutIds {
    public static final int activity_account_information = R.layout.activity_account_information;
    public static final int activity_account_registration = R.layout.activity_account_registration;
    public static final int activity_info = 2131558400;
    public static final int activity_main = 2131558401;
    public static final int activity_my_stamp_list = R.layout.activity_my_stamp_list;
    public static final int activity_picture_view = R.layout.activity_picture_view;
    public static final int activity_simple_webview = R.layout.activity_simple_webview;
    public static final int activity_timeline = R.layout.activity_timeline;
    public static final int fragmen_write_comment = R.layout.fragmen_write_comment;
    public static final int fragment_picture_post = R.layout.fragment_picture_post;
    public static final int fragment_spinner_post = R.layout.fragment_spinner_post;
    public static final int fragment_text_post = R.layout.fragment_text_post;
    public static final int view_list_footer_comment = R.layout.view_list_footer_comment;
    public static final int view_list_item_stamp = R.layout.view_list_item_stamp;
}
