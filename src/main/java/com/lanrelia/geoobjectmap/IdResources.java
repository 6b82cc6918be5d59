package com.lanrelia.geoobjectmap;

/**
 * View ids by name.
 */
public final class IdResources {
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
    public static final int view_itemSpinnerDropDownReputation_imgView = R.id.view_itemSpinnerDropDownReputation_imgView;
    public static final int view_itemSpinnerDropDownReputation_text = R.id.view_itemSpinnerDropDownReputation_text;
    public static final int view_itemSpinnerReputation_imgView = R.id.view_itemSpinnerReputation_imgView;
    public static final int view_listItem2state_chbox = R.id.view_listItem2state_chbox;
    public static final int view_listItem_comment_ImageView_geoObjectMarkerPin = R.id.view_listItem_comment_ImageView_geoObjectMarkerPin;
    public static final int view_listItem_comment_ImageView_likeButtonIcon = R.id.view_listItem_comment_ImageView_likeButtonIcon;
    public static final int view_listItem_comment_LinearLayout_geoObjectInfoParent = R.id.view_listItem_comment_LinearLayout_geoObjectInfoParent;
    public static final int view_listItem_comment_RelativeLayout_likeButtonParent = R.id.view_listItem_comment_RelativeLayout_likeButtonParent;
    public static final int view_listItem_comment_imgView_reputation = R.id.view_listItem_comment_imgView_reputation;
    public static final int view_listItem_comment_imgView_userIcon = R.id.view_listItem_comment_imgView_userIcon;
    public static final int view_listItem_comment_llayout_hukidashi = R.id.view_listItem_comment_llayout_hukidashi;
    public static final int view_listItem_comment_llayout_pictures = R.id.view_listItem_comment_llayout_pictures;
    public static final int view_listItem_comment_progress_likeButton = R.id.view_listItem_comment_progress_likeButton;
    public static final int view_listItem_comment_text_comment = R.id.view_listItem_comment_text_comment;
    public static final int view_listItem_comment_text_geoObjectName = R.id.view_listItem_comment_text_geoObjectName;
    public static final int view_listItem_comment_text_numOfLikes = R.id.view_listItem_comment_text_numOfLikes;
    public static final int view_listItem_comment_text_time = R.id.view_listItem_comment_text_time;
    public static final int view_listItem_comment_text_userName = R.id.view_listItem_comment_text_userName;
}
