package com.lanrelia.geoobjectmap;

public final class LayoutResources {
    public static final int activity_login = R.layout.activity_login;
}
