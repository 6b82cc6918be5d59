package com.lanrelia.geoobjectmap;

public final class IdResources {
    public static final int AboutMarkerPinDialogFragment_ListView = R.id.AboutMarkerPinDialogFragment_ListView;
    public static final int activity_disableAds_Button_cancelSubscription = R.id.activity_disableAds_Button_cancelSubscription;
    public static final int activity_disableAds_Button_subscribe = R.id.activity_disableAds_Button_subscribe;
    public static final int activity_disableAds_TextView_alreadySubscribed = R.id.activity_disableAds_TextView_alreadySubscribed;
    public static final int activity_disableAds_TextView_annotation = R.id.activity_disableAds_TextView_annotation;
    public static final int activity_disableAds_TextView_description = R.id.activity_disableAds_TextView_description;
    public static final int activity_disableAds_TextView_eulaLink = R.id.activity_disableAds_TextView_eulaLink;
    public static final int activity_login_Button_accountRegistration = R.id.activity_login_Button_accountRegistration;
    public static final int activity_login_Button_forgotPassword = R.id.activity_login_Button_forgotPassword;
    public static final int activity_login_Button_login = R.id.activity_login_Button_login;
    public static final int activity_login_EditText_emailAddress = R.id.activity_login_EditText_emailAddress;
    public static final int activity_login_EditText_password = R.id.activity_login_EditText_password;
    public static final int view_listHeaderAboutMarkerPin_TextView_topDescription = R.id.view_listHeaderAboutMarkerPin_TextView_topDescription;
    public static final int view_listItemAboutMarkerPin_ImageView_pin = R.id.view_listItemAboutMarkerPin_ImageView_pin;
    public static final int view_listItemAboutMarkerPin_TextView_description = R.id.view_listItemAboutMarkerPin_TextView_description;
}
