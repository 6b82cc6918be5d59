package com.lanrelia.geoobjectmap;

public final class IdResources {
    public static final int activity_login_Button_accountRegistration = R.id.activity_login_Button_accountRegistration;
    public static final int activity_login_Button_forgotPassword = R.id.activity_login_Button_forgotPassword;
    public static final int activity_login_Button_login = R.id.activity_login_Button_login;
    public static final int activity_login_EditText_emailAddress = R.id.activity_login_EditText_emailAddress;
    public static final int activity_login_EditText_password = R.id.activity_login_EditText_password;
}
