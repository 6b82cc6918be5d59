package com.lanrelia.geoobjectmap;

/**
 * View ids by name.
 */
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
    public static final int fragment_2stateORSearch_chbox_2StateORoptions = R.id.fragment_2stateORSearch_chbox_2StateORoptions;
    public static final int fragment_2stateORSearch_listView = R.id.fragment_2stateORSearch_listView;
    public static final int fragment_2stateORSearch_llayout_contentsParent = R.id.fragment_2stateORSearch_llayout_contentsParent;
    public static final int fragment_2stateORSearch_llayout_root = R.id.fragment_2stateORSearch_llayout_root;
    public static final int view_infoWindow_imgView_thumbnail = R.id.view_infoWindow_imgView_thumbnail;
    public static final int view_infoWindow_llayout_commentGroup = R.id.view_infoWindow_llayout_commentGroup;
    public static final int view_infoWindow_text_latestComment = R.id.view_infoWindow_text_latestComment;
    public static final int view_infoWindow_text_title = R.id.view_infoWindow_text_title;
    public static final int view_listHeaderAboutMarkerPin_TextView_topDescription = R.id.view_listHeaderAboutMarkerPin_TextView_topDescription;
    public static final int view_listItem2state_chbox = R.id.view_listItem2state_chbox;
    public static final int view_listItemAboutMarkerPin_ImageView_pin = R.id.view_listItemAboutMarkerPin_ImageView_pin;
    public static final int view_listItemAboutMarkerPin_TextView_description = R.id.view_listItemAboutMarkerPin_TextView_description;
}
