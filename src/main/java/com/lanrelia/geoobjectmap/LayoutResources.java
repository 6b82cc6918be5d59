package com.lanrelia.geoobjectmap;

public final class LayoutResources {
    public static final int activity_disable_ads = R.layout.activity_disable_ads;
    public static final int activity_login = R.layout.activity_login;
    public static final int fragment_2_state_or_search = R.layout.fragment_2_state_or_search;
    public static final int fragment_about_marker_pin_dialog = R.layout.fragment_about_marker_pin_dialog;
    public static final int fragment_user_icon_dialog = R.layout.fragment_user_icon_dialog;
    public static final int view_grid_item_user_icon = R.layout.view_grid_item_user_icon;
    public static final int view_info_window = R.layout.view_info_window;
    public static final int view_item_spinner_dropdown_reputation = R.layout.view_item_spinner_dropdown_reputation;
    public static final int view_item_spinner_reputation = R.layout.view_item_spinner_reputation;
    public static final int view_list_header_about_marker_pin = R.layout.view_list_header_about_marker_pin;
    public static final int view_list_item_2_state_search = R.layout.view_list_item_2_state_search;
    public static final int view_list_item_about_marker_pin = R.layout.view_list_item_about_marker_pin;
    public static final int view_list_item_comment = R.layout.view_list_item_comment;
}
