package com.lanrelia.geoobjectmap;

public final class LayoutIds {
    public static final int activity_account_information = R.layout.activity_account_information;
    public static final int activity_account_registration = R.layout.activity_account_registration;
    public static final int activity_simple_webview = R.layout.activity_simple_webview;
}
