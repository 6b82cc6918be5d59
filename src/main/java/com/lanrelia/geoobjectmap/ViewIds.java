package com.lanrelia.geoobjectmap;

public final class ViewIds {
    public static final int activity_account_registration_Button_registerAccount = R.id.activity_account_registration_Button_registerAccount;
    public static final int activity_account_registration_EditText_emailAddress = R.id.activity_account_registration_EditText_emailAddress;
    public static final int activity_account_registration_EditText_password = R.id.activity_account_registration_EditText_password;
}
