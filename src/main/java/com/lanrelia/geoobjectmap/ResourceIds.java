/*
 * Holds a flat table of named int values and nothing else: there are no methods and no instance
 * state, and the class refers to no other type. Two kinds of field share one numbering. Most carry
 * their value on the declaration. The rest are blank finals with no initializer, and the static
 * block at the end sets each of them exactly once. After the first eight declarations, the fields
 * run in ASCII name order, and their values rise in that same order once each blank final is
 * counted at the value the static block gives it.
 */
package com.lanrelia.geoobjectmap;

/**
 * Every member is static, so callers read the fields through the class name. Being final, the
 * class cannot be subclassed, so no subclass can add fields that hide these names. No constructor
 * is declared, so the compiler supplies a public no-argument one, but an instance would carry no
 * state.
 */
public final class ResourceIds {
    /**
     * These eight declarations come before the sorted run that starts at
     * AboutMarkerPinDialogFragment_ListView. Their values fill holes in that run. For example,
     * activity_editLatLng_anchor_target at 2131296357 lies between
     * activity_editGeoObject_scrollView (2131296355) and activity_editLatLng_btn_cancelTarget
     * (2131296358). The next line's 2131296361 lies between activity_editLatLng_fragment_map
     * (2131296360) and activity_info_fragment_writeComment (2131296362).
     */
    public static final int activity_editLatLng_anchor_target = 2131296357;
    public static final int activity_editLatLng_imgView_target = 2131296361;
    /**
     * Value 2131296356 fills the slot just below the previous line's 2131296357. Together the two
     * close the run from 2131296355 to 2131296358 in the sorted part of the class.
     */
    public static final int activity_editGeoObject_text_memoTitle = 2131296356;
    /**
     * Value 2131296381 completes a stretch with no gaps. activity_map_imgView_progerss is
     * 2131296379, the field two lines down is 2131296380, this one is 2131296381, and
     * activity_map_rlayout_adGroup is 2131296382.
     */
    public static final int activity_map_mapGroup = 2131296381;
    /**
     * Value 2131296371 lies between activity_login_EditText_password (2131296370) and
     * activity_map_btn_cancelTarget (2131296372). Its name also sorts between those two, so it
     * fits the sorted run's order even though it is declared up here.
     */
    public static final int activity_map_anchor_target = 2131296371;
    public static final int activity_map_imgView_target = 2131296380;
    /**
     * Value 2131296376 lies between activity_map_drawerLayout (2131296375) and
     * activity_map_fragment_map (2131296377). A reader who scans the sorted section alone will see
     * a missing number there that this line supplies.
     */
    public static final int activity_map_flayout_adViewShadow = 2131296376;
    /**
     * Value 2131296407 comes after aligned (2131296404) and before animateToEnd (2131296408). No
     * field in the class holds 2131296405 or 2131296406.
     */
    public static final int amu_text = 2131296407;
    /**
     * This is a blank final, so it is not a constant variable. Other classes read its value at run
     * time instead of having it copied into their compiled code. It cannot serve as a case label
     * in a switch. Reading it from another class triggers initialization of this class. The static
     * block sets it to 2131296257, the smallest value in the class.
     */
    public static final int AboutMarkerPinDialogFragment_ListView;
    /**
     * This field has its initializer on the declaration, so it is a constant variable. Javac
     * copies 2131296258 into every class that reads it, which means those classes must be
     * recompiled if this number changes. It can serve as a case label. The next value is
     * 2131296259, then 2131296263, so 2131296260 to 2131296262 belong to no field.
     */
    public static final int BOTTOM_END = 2131296258;
    public static final int BOTTOM_START = 2131296259;
    /**
     * The all-caps names sort ahead of lowercase ones because ASCII 'Z' (90) is below 'a' (97).
     * That is why TOP_START at 2131296270 still comes before accelerate at 2131296271.
     */
    public static final int NO_DEBUG = 2131296263;
    public static final int SHOW_ALL = 2131296265;
    public static final int SHOW_PATH = 2131296266;
    public static final int SHOW_PROGRESS = 2131296267;
    public static final int TOP_END = 2131296269;
    public static final int TOP_START = 2131296270;
    public static final int accelerate = 2131296271;
    public static final int accessibility_action_clickable_span = 2131296272;
    /**
     * The suffixes follow string order, not numeric order. _0 is 2131296273, _1 is 2131296274, _10
     * is 2131296275, _19 is 2131296284 and _2 is 2131296285. A suffix n therefore cannot be turned
     * into a value by adding n to a base; look each one up by name.
     */
    public static final int accessibility_custom_action_0 = 2131296273;
    public static final int accessibility_custom_action_1 = 2131296274;
    public static final int accessibility_custom_action_10 = 2131296275;
    public static final int accessibility_custom_action_11 = 2131296276;
    public static final int accessibility_custom_action_12 = 2131296277;
    public static final int accessibility_custom_action_13 = 2131296278;
    public static final int accessibility_custom_action_14 = 2131296279;
    public static final int accessibility_custom_action_15 = 2131296280;
    public static final int accessibility_custom_action_16 = 2131296281;
    public static final int accessibility_custom_action_17 = 2131296282;
    public static final int accessibility_custom_action_18 = 2131296283;
    public static final int accessibility_custom_action_19 = 2131296284;
    public static final int accessibility_custom_action_2 = 2131296285;
    public static final int accessibility_custom_action_20 = 2131296286;
    public static final int accessibility_custom_action_21 = 2131296287;
    public static final int accessibility_custom_action_22 = 2131296288;
    public static final int accessibility_custom_action_23 = 2131296289;
    public static final int accessibility_custom_action_24 = 2131296290;
    public static final int accessibility_custom_action_25 = 2131296291;
    public static final int accessibility_custom_action_26 = 2131296292;
    public static final int accessibility_custom_action_27 = 2131296293;
    public static final int accessibility_custom_action_28 = 2131296294;
    public static final int accessibility_custom_action_29 = 2131296295;
    public static final int accessibility_custom_action_3 = 2131296296;
    public static final int accessibility_custom_action_30 = 2131296297;
    public static final int accessibility_custom_action_31 = 2131296298;
    public static final int accessibility_custom_action_4 = 2131296299;
    public static final int accessibility_custom_action_5 = 2131296300;
    public static final int accessibility_custom_action_6 = 2131296301;
    public static final int accessibility_custom_action_7 = 2131296302;
    public static final int accessibility_custom_action_8 = 2131296303;
    public static final int accessibility_custom_action_9 = 2131296304;
    /**
     * action0 (2131296305) sorts before action_bar (2131296306) because '0' (48) is below '_'
     * (95). It directly follows accessibility_custom_action_9 at 2131296304.
     */
    public static final int action0 = 2131296305;
    public static final int action_bar = 2131296306;
    public static final int action_bar_activity_content = 2131296307;
    public static final int action_bar_container = 2131296308;
    public static final int action_bar_root = 2131296309;
    public static final int action_bar_spinner = 2131296310;
    public static final int action_bar_subtitle = 2131296311;
    public static final int action_bar_title = 2131296312;
    public static final int action_container = 2131296313;
    public static final int action_context_bar = 2131296314;
    public static final int action_divider = 2131296315;
    public static final int action_image = 2131296316;
    public static final int action_menu_divider = 2131296317;
    public static final int action_menu_presenter = 2131296318;
    public static final int action_mode_bar = 2131296319;
    public static final int action_mode_bar_stub = 2131296320;
    public static final int action_mode_close_button = 2131296321;
    public static final int action_text = 2131296322;
    /**
     * actions (2131296323) comes after action_text (2131296322) because '_' (95) is below 's'
     * (115). The next value, 2131296324, belongs to the first blank final below.
     */
    public static final int actions = 2131296323;
    /**
     * These blank finals have no value here. The static block gives them 2131296324 and
     * 2131296325, which pick up right after actions. Code that branches on them has to use if/else
     * comparisons, because a switch case needs a constant.
     */
    public static final int activity_MyStampList_ListView_stampList;
    public static final int activity_MyStampList_TextView_numOfStamps;
    public static final int activity_account_information_Button_changeEmailAddress;
    public static final int activity_account_information_Button_changePassword;
    public static final int activity_account_information_Button_deleteAccount;
    public static final int activity_account_information_Button_logout;
    public static final int activity_account_information_TextView_emailAddress;
    public static final int activity_account_information_TextView_password;
    public static final int activity_account_registration_Button_registerAccount;
    public static final int activity_account_registration_EditText_emailAddress;
    public static final int activity_account_registration_EditText_password;
    /**
     * The two kinds of field are interleaved within one ascending sequence. This blank final gets
     * 2131296335, the next line's constant is 2131296336, and the blank final after it gets
     * 2131296337. Adding a field here means checking both the declarations and the static block
     * for the next free value.
     */
    public static final int activity_btn_submit;
    public static final int activity_chooser_view_content = 2131296336;
    public static final int activity_disableAds_Button_cancelSubscription;
    public static final int activity_disableAds_Button_subscribe;
    public static final int activity_disableAds_TextView_alreadySubscribed;
    public static final int activity_disableAds_TextView_annotation;
    public static final int activity_disableAds_TextView_description;
    public static final int activity_disableAds_TextView_eulaLink;
    /**
     * The editGeoObject blank finals get 2131296343, 2131296344, 2131296352 and 2131296355. No
     * field holds 2131296345 through 2131296351 or 2131296353 to 2131296354. 2131296356 is
     * activity_editGeoObject_text_memoTitle, declared near the top.
     */
    public static final int activity_editGeoObject_edit_memo;
    public static final int activity_editGeoObject_edit_name;
    public static final int activity_editGeoObject_fragment_picture;
    public static final int activity_editGeoObject_scrollView;
    public static final int activity_editLatLng_btn_cancelTarget;
    public static final int activity_editLatLng_btn_decideTarget;
    public static final int activity_editLatLng_fragment_map;
    public static final int activity_info_fragment_writeComment;
    public static final int activity_info_imgBtn_writeCommentSwitcher;
    public static final int activity_info_listView_comments;
    public static final int activity_info_rlayout_footerAdGroup;
    public static final int activity_login_Button_accountRegistration;
    public static final int activity_login_Button_forgotPassword;
    public static final int activity_login_Button_login;
    public static final int activity_login_EditText_emailAddress;
    public static final int activity_login_EditText_password;
    /**
     * The map group is split between the kinds. These two get 2131296372 and 2131296373 in the
     * static block. The constants activity_map_anchor_target (2131296371) and
     * activity_map_adViewShadow-style fields near the top fill 2131296371, 2131296376, 2131296380
     * and 2131296381 around them.
     */
    public static final int activity_map_btn_cancelTarget;
    public static final int activity_map_btn_decideTarget;
    public static final int activity_map_card_like_detail_view_parent;
    public static final int activity_map_drawerLayout;
    public static final int activity_map_fragment_map;
    public static final int activity_map_imageButton_postNewGeoObjectAsFloatingActionButton;
    public static final int activity_map_imgView_progerss;
    public static final int activity_map_rlayout_adGroup;
    public static final int activity_map_rlayout_messageBar;
    public static final int activity_map_rlayout_postGeoObject;
    public static final int activity_map_text_messageBar;
    public static final int activity_pictureView_viewPager;
    public static final int activity_simpleWebView_imageView_progress;
    public static final int activity_simpleWebView_webView;
    public static final int activity_timeline_listView_comments;
    /**
     * add at 2131296390 follows activity_timeline_listView_comments at 2131296389 with no gap. The
     * blank-final run from 2131296324 to 2131296389 and this constant run therefore join end to
     * end.
     */
    public static final int add = 2131296390;
    public static final int adg_native_ad_template_banner_view = 2131296391;
    public static final int adg_native_ad_template_banner_view_cta_text = 2131296392;
    public static final int adg_native_ad_template_banner_view_media_container = 2131296393;
    public static final int adg_native_ad_template_banner_view_sponsored = 2131296394;
    public static final int adg_native_ad_template_banner_view_title = 2131296395;
    public static final int adg_native_ad_template_rect_view = 2131296396;
    public static final int adg_native_ad_template_rect_view_cta_text = 2131296397;
    public static final int adg_native_ad_template_rect_view_media_container = 2131296398;
    public static final int adg_native_ad_template_rect_view_sponsored = 2131296399;
    public static final int adg_native_ad_template_rect_view_title = 2131296400;
    public static final int adjust_height = 2131296401;
    public static final int adjust_width = 2131296402;
    public static final int alertTitle = 2131296403;
    public static final int aligned = 2131296404;
    /**
     * animateToEnd at 2131296408 directly follows amu_text's 2131296407, which is declared at the
     * top of the class.
     */
    public static final int animateToEnd = 2131296408;
    public static final int animateToStart = 2131296409;
    public static final int asConfigured = 2131296410;
    public static final int async = 2131296411;
    public static final int auto = 2131296412;
    public static final int autoComplete = 2131296413;
    public static final int autoCompleteToEnd = 2131296414;
    public static final int autoCompleteToStart = 2131296415;
    public static final int barrier = 2131296416;
    public static final int baseline = 2131296417;
    /**
     * blocking jumps to 2131296420 from baseline at 2131296417, so 2131296418 and 2131296419 are
     * held by no field.
     */
    public static final int blocking = 2131296420;
    public static final int bottom = 2131296421;
    public static final int bounce = 2131296422;
    public static final int browser_actions_header_text = 2131296423;
    public static final int browser_actions_menu_item_icon = 2131296424;
    public static final int browser_actions_menu_item_text = 2131296425;
    public static final int browser_actions_menu_items = 2131296426;
    public static final int browser_actions_menu_view = 2131296427;
    public static final int buttonPanel = 2131296428;
    public static final int cancel = 2131296429;
    public static final int cancel_action = 2131296430;
    public static final int cancel_button = 2131296431;
    public static final int cancel_sns_share = 2131296432;
    public static final int center = 2131296433;
    public static final int chain = 2131296436;
    public static final int checkbox = 2131296438;
    public static final int checked = 2131296439;
    public static final int chip = 2131296440;
    public static final int chip1 = 2131296441;
    public static final int chip2 = 2131296442;
    public static final int chip3 = 2131296443;
    public static final int chip_group = 2131296444;
    public static final int chronometer = 2131296445;
    public static final int circle_center = 2131296446;
    public static final int clear_text = 2131296447;
    public static final int clockwise = 2131296450;
    public static final int confirm_button = 2131296452;
    public static final int container = 2131296453;
    public static final int content = 2131296454;
    public static final int contentPanel = 2131296455;
    public static final int contiguous = 2131296456;
    public static final int coordinator = 2131296457;
    /**
     * cos (2131296458) sorts between coordinator (2131296457) and counterclockwise (2131296459).
     * Comparing the third letters, 'o' is below 's' and 's' is below 'u'.
     */
    public static final int cos = 2131296458;
    public static final int counterclockwise = 2131296459;
    public static final int custom = 2131296460;
    public static final int customPanel = 2131296461;
    public static final int cut = 2131296462;
    public static final int dark = 2131296463;
    public static final int date_picker_actions = 2131296464;
    public static final int decelerate = 2131296465;
    public static final int decelerateAndComplete = 2131296466;
    public static final int decor_content_parent = 2131296467;
    public static final int default_activity_button = 2131296468;
    public static final int deltaRelative = 2131296469;
    public static final int design_bottom_sheet = 2131296470;
    public static final int design_menu_item_action_area = 2131296471;
    public static final int design_menu_item_action_area_stub = 2131296472;
    public static final int design_menu_item_text = 2131296473;
    public static final int design_navigation_view = 2131296474;
    public static final int dialog_button = 2131296475;
    /**
     * disjoint takes 2131296481 after dialog_button's 2131296475, so the five values from
     * 2131296476 to 2131296480 are unused in this class.
     */
    public static final int disjoint = 2131296481;
    public static final int dragDown = 2131296482;
    public static final int dragEnd = 2131296483;
    public static final int dragLeft = 2131296484;
    public static final int dragRight = 2131296485;
    public static final int dragStart = 2131296486;
    public static final int dragUp = 2131296487;
    public static final int dropdown_menu = 2131296488;
    public static final int easeIn = 2131296489;
    public static final int easeInOut = 2131296490;
    public static final int easeOut = 2131296491;
    public static final int edit_query = 2131296492;
    public static final int elastic = 2131296493;
    public static final int end = 2131296494;
    public static final int endToStart = 2131296495;
    public static final int end_padder = 2131296496;
    public static final int expand_activities_button = 2131296500;
    public static final int expanded_menu = 2131296501;
    public static final int fade = 2131296502;
    public static final int fill = 2131296503;
    public static final int filled = 2131296506;
    public static final int fixed = 2131296508;
    public static final int flip = 2131296509;
    public static final int floating = 2131296510;
    public static final int forever = 2131296511;
    /**
     * fragment_2stateAndSearch_listView (2131296512) sorts before the fragment_2stateORSearch
     * names because 'A' (65) is below 'O' (79). The four ORSearch blank finals take 2131296513 to
     * 2131296516 in the static block, and fragment_3statePost_listView resumes at 2131296517.
     */
    public static final int fragment_2stateAndSearch_listView = 2131296512;
    public static final int fragment_2stateORSearch_chbox_2StateORoptions;
    public static final int fragment_2stateORSearch_listView;
    public static final int fragment_2stateORSearch_llayout_contentsParent;
    public static final int fragment_2stateORSearch_llayout_root;
    public static final int fragment_3statePost_listView = 2131296517;
    /**
     * The businessHourPost constants take 2131296518 through 2131296533 with no gaps. In string
     * order btn_ comes before chbox_, then llayout_, then text_, which matches the values.
     */
    public static final int fragment_businessHourPost_btn_endTime1 = 2131296518;
    public static final int fragment_businessHourPost_btn_endTime2 = 2131296519;
    public static final int fragment_businessHourPost_btn_showBH2 = 2131296520;
    public static final int fragment_businessHourPost_btn_startTime1 = 2131296521;
    public static final int fragment_businessHourPost_btn_startTime2 = 2131296522;
    public static final int fragment_businessHourPost_chbox_24hours = 2131296523;
    public static final int fragment_businessHourPost_llayout_bh1 = 2131296524;
    public static final int fragment_businessHourPost_llayout_bh2 = 2131296525;
    public static final int fragment_businessHourPost_llayout_parent = 2131296526;
    public static final int fragment_businessHourPost_text_endTime = 2131296527;
    public static final int fragment_businessHourPost_text_endTime2 = 2131296528;
    public static final int fragment_businessHourPost_text_fragmentTitle = 2131296529;
    public static final int fragment_businessHourPost_text_startTime = 2131296530;
    public static final int fragment_businessHourPost_text_startTime2 = 2131296531;
    public static final int fragment_businessHourPost_text_yoku1 = 2131296532;
    public static final int fragment_businessHourPost_text_yoku2 = 2131296533;
    /**
     * The businessHourSearch names sort after every businessHourPost name because 'P' (80) is
     * below 'S' (83). Their values continue at 2131296534 through 2131296541.
     */
    public static final int fragment_businessHourSearch_btn_startTime = 2131296534;
    public static final int fragment_businessHourSearch_chbox_businessHourOptions = 2131296535;
    public static final int fragment_businessHourSearch_llayout_contentsParent = 2131296536;
    public static final int fragment_businessHourSearch_llayout_root = 2131296537;
    public static final int fragment_businessHourSearch_rlayout_durationGroup = 2131296538;
    public static final int fragment_businessHourSearch_spinner_duration = 2131296539;
    public static final int fragment_businessHourSearch_text_duration = 2131296540;
    public static final int fragment_businessHourSearch_text_startTime = 2131296541;
    public static final int fragment_container_view_tag = 2131296542;
    /**
     * The creditCardPost check boxes take 2131296543 to 2131296548 in the string order of their
     * uppercase suffixes, and NO_CARDS sorts by its first letter among them. The creditCardSearch
     * fields continue at 2131296549 to 2131296556.
     */
    public static final int fragment_creditCardPost_chbox_card_AMEX = 2131296543;
    public static final int fragment_creditCardPost_chbox_card_Diners = 2131296544;
    public static final int fragment_creditCardPost_chbox_card_JCB = 2131296545;
    public static final int fragment_creditCardPost_chbox_card_MASTER = 2131296546;
    public static final int fragment_creditCardPost_chbox_card_NO_CARDS = 2131296547;
    public static final int fragment_creditCardPost_chbox_card_VISA = 2131296548;
    public static final int fragment_creditCardSearch_chbox_creditCardOptions = 2131296549;
    public static final int fragment_creditCardSearch_chbox_credit_AMEX = 2131296550;
    public static final int fragment_creditCardSearch_chbox_credit_Diners = 2131296551;
    public static final int fragment_creditCardSearch_chbox_credit_JCB = 2131296552;
    public static final int fragment_creditCardSearch_chbox_credit_MASTER = 2131296553;
    public static final int fragment_creditCardSearch_chbox_credit_VISA = 2131296554;
    public static final int fragment_creditCardSearch_llayout_contents = 2131296555;
    public static final int fragment_creditCardSearch_llayout_root = 2131296556;
    /**
     * The datePost fields are 2131296557 and 2131296558. The dateSearch fields follow at
     * 2131296559 through 2131296565, with btn_endDay before btn_startDay because 'e' is below 's'.
     */
    public static final int fragment_datePost_btn_setDate = 2131296557;
    public static final int fragment_datePost_text_nameForUser = 2131296558;
    public static final int fragment_dateSearch_btn_endDay = 2131296559;
    public static final int fragment_dateSearch_btn_startDay = 2131296560;
    public static final int fragment_dateSearch_chbox = 2131296561;
    public static final int fragment_dateSearch_llayout_contentsParent = 2131296562;
    public static final int fragment_dateSearch_llayout_root = 2131296563;
    public static final int fragment_dateSearch_text_endDay = 2131296564;
    public static final int fragment_dateSearch_text_startDay = 2131296565;
    public static final int fragment_multiTextPost_linearLayout_itemParent = 2131296566;
    public static final int fragment_multiTextPost_text_title = 2131296567;
    public static final int fragment_numberRangePost_edit_high = 2131296568;
    public static final int fragment_numberRangePost_edit_low = 2131296569;
    public static final int fragment_numberRangePost_text_fragmentTitle = 2131296570;
    public static final int fragment_numberRangePost_text_high = 2131296571;
    public static final int fragment_numberRangePost_text_highUnit = 2131296572;
    public static final int fragment_numberRangePost_text_low = 2131296573;
    public static final int fragment_numberRangePost_text_lowUnit = 2131296574;
    public static final int fragment_numberRangeSearch_chbox_numberOptions = 2131296575;
    public static final int fragment_numberRangeSearch_edit_high = 2131296576;
    public static final int fragment_numberRangeSearch_edit_low = 2131296577;
    public static final int fragment_numberRangeSearch_llayout_contentsParent = 2131296578;
    public static final int fragment_numberRangeSearch_llayout_root = 2131296579;
    public static final int fragment_numberRangeSearch_text_unit_high = 2131296580;
    public static final int fragment_numberRangeSearch_text_unit_low = 2131296581;
    /**
     * picturePost mixes both kinds. Blank finals get 2131296582 and 2131296583, this run's
     * constant is 2131296584, and the last blank final gets 2131296585. Turning a field into the
     * other kind keeps callers working only if it keeps its number, but callers compiled against a
     * former constant hold an inlined copy.
     */
    public static final int fragment_picturePost_imgBtn_addPicture;
    public static final int fragment_picturePost_llayout_pictures;
    public static final int fragment_picturePost_text_fragmentTitle = 2131296584;
    public static final int fragment_picturePost_text_tooManyPictures;
    /**
     * The priceRange fields take 2131296586 through 2131296593. Post sorts before Search, as it
     * does in the other fragment groups.
     */
    public static final int fragment_priceRangePost_edit_priceHigh = 2131296586;
    public static final int fragment_priceRangePost_edit_priceLow = 2131296587;
    public static final int fragment_priceRangePost_text_fragmentTitle = 2131296588;
    public static final int fragment_priceRangeSearch_chbox_priceOptions = 2131296589;
    public static final int fragment_priceRangeSearch_edit_priceHigh = 2131296590;
    public static final int fragment_priceRangeSearch_edit_priceLow = 2131296591;
    public static final int fragment_priceRangeSearch_llayout_contentsParent = 2131296592;
    public static final int fragment_priceRangeSearch_llayout_root = 2131296593;
    /**
     * The static block gives these two blank finals 2131296597 and 2131296598. No field holds
     * 2131296594 to 2131296596, the three values after fragment_priceRangeSearch_llayout_root.
     */
    public static final int fragment_spinnerPost_spinner;
    public static final int fragment_spinnerPost_text_title;
    /**
     * The textJumpSearch constants run from 2131296599 to 2131296603, directly after the
     * spinnerPost pair. separator_01 and separator_02 are consecutive because '1' sorts below '2'.
     */
    public static final int fragment_textJumpSearch_btn_jump = 2131296599;
    public static final int fragment_textJumpSearch_edit_jump = 2131296600;
    public static final int fragment_textJumpSearch_separator_01 = 2131296601;
    public static final int fragment_textJumpSearch_separator_02 = 2131296602;
    public static final int fragment_textJumpSearch_text_title = 2131296603;
    /**
     * The two textPost blank finals receive 2131296604 and 2131296605. textSearch constants then
     * take 2131296606 to 2131296610, since 'P' (80) is below 'S' (83).
     */
    public static final int fragment_textPost_edit;
    public static final int fragment_textPost_text_nameForUser;
    public static final int fragment_textSearch_chbox_textSearchOptions = 2131296606;
    public static final int fragment_textSearch_edit_keyword = 2131296607;
    public static final int fragment_textSearch_llayout_contentsParent = 2131296608;
    public static final int fragment_textSearch_llayout_root = 2131296609;
    public static final int fragment_textSearch_text_desc = 2131296610;
    /**
     * All seven writeComment fields are blank finals. The static block gives them the consecutive
     * values 2131296611 through 2131296617 in declaration order, so none of them can be a switch
     * case label.
     */
    public static final int fragment_writeComment_btn_commentSubmit;
    public static final int fragment_writeComment_edit_comment;
    public static final int fragment_writeComment_edit_userName;
    public static final int fragment_writeComment_imgBtn_addPicture;
    public static final int fragment_writeComment_imgView_userIcon;
    public static final int fragment_writeComment_llayout_pictures;
    public static final int fragment_writeComment_spinner_reputation;
    /**
     * ghost_view resumes the constants at 2131296618, one above
     * fragment_writeComment_spinner_reputation's 2131296617.
     */
    public static final int ghost_view = 2131296618;
    public static final int ghost_view_holder = 2131296619;
    public static final int gone = 2131296620;
    public static final int group_divider = 2131296623;
    public static final int guideline = 2131296625;
    public static final int header_title = 2131296626;
    public static final int home = 2131296628;
    public static final int honorRequest = 2131296630;
    public static final int hybrid = 2131296631;
    public static final int icon = 2131296632;
    public static final int icon_group = 2131296633;
    public static final int icon_only = 2131296634;
    public static final int ignore = 2131296636;
    public static final int ignoreRequest = 2131296637;
    public static final int image = 2131296638;
    public static final int info = 2131296639;
    public static final int inter_container = 2131296640;
    public static final int invisible = 2131296641;
    public static final int inward = 2131296642;
    public static final int italic = 2131296643;
    public static final int item_touch_helper_previous_elevation = 2131296644;
    public static final int jumpToEnd = 2131296645;
    public static final int jumpToStart = 2131296646;
    public static final int labelGroup = 2131296647;
    public static final int labeled = 2131296648;
    public static final int largeLabel = 2131296649;
    public static final int layout = 2131296650;
    public static final int left = 2131296651;
    public static final int leftToRight = 2131296652;
    public static final int light = 2131296653;
    public static final int line1 = 2131296654;
    public static final int line3 = 2131296655;
    public static final int linear = 2131296656;
    public static final int listMode = 2131296657;
    public static final int list_item = 2131296658;
    /**
     * mContentText, mSwipeRefresh and mWebview (2131296659 to 2131296661) come before masked
     * (2131296662) because uppercase 'C', 'S' and 'W' are all below lowercase 'a'.
     */
    public static final int mContentText = 2131296659;
    public static final int mSwipeRefresh = 2131296660;
    public static final int mWebview = 2131296661;
    public static final int masked = 2131296662;
    public static final int material_clock_display = 2131296663;
    public static final int material_clock_face = 2131296664;
    public static final int material_clock_hand = 2131296665;
    public static final int material_clock_period_am_button = 2131296666;
    public static final int material_clock_period_pm_button = 2131296667;
    public static final int material_clock_period_toggle = 2131296668;
    public static final int material_hour_text_input = 2131296669;
    public static final int material_hour_tv = 2131296670;
    public static final int material_label = 2131296671;
    public static final int material_minute_text_input = 2131296672;
    public static final int material_minute_tv = 2131296673;
    public static final int material_textinput_timepicker = 2131296674;
    public static final int material_timepicker_cancel_button = 2131296675;
    public static final int material_timepicker_container = 2131296676;
    public static final int material_timepicker_edit_text = 2131296677;
    public static final int material_timepicker_mode_button = 2131296678;
    public static final int material_timepicker_ok_button = 2131296679;
    public static final int material_timepicker_view = 2131296680;
    public static final int material_value_index = 2131296681;
    public static final int media_actions = 2131296682;
    /**
     * The menu_info and menu_map blank finals get 2131296683 through 2131296701 in the static
     * block, in the same order as they are declared here. menu_info sorts first because 'i' is
     * below 'm'.
     */
    public static final int menu_info_edit_info;
    public static final int menu_info_edit_lat_lng;
    public static final int menu_info_reload;
    public static final int menu_info_request_remove;
    public static final int menu_info_share;
    public static final int menu_info_start_navigation;
    public static final int menu_map_about_marker_pins;
    public static final int menu_map_account_information;
    /**
     * menu_map_coupon is the only constant in the menu run, at 2131296691. Its neighbours
     * menu_map_account_information (2131296690) and menu_map_disable_ads (2131296692) are blank
     * finals, so among the menu_map fields only this one can be a case label.
     */
    public static final int menu_map_coupon = 2131296691;
    public static final int menu_map_disable_ads;
    public static final int menu_map_eula;
    public static final int menu_map_license;
    public static final int menu_map_login;
    public static final int menu_map_my_stamp_list;
    public static final int menu_map_open_submenu;
    public static final int menu_map_post_new_geo_object;
    public static final int menu_map_privacy_policy;
    public static final int menu_map_reload;
    public static final int menu_map_show_timeline;
    /**
     * message at 2131296702 follows the static block's last menu value, 2131296701 for
     * menu_map_show_timeline, with no gap.
     */
    public static final int message = 2131296702;
    public static final int message_sns_share = 2131296703;
    public static final int middle = 2131296704;
    public static final int mini = 2131296705;
    public static final int month_grid = 2131296706;
    public static final int month_navigation_bar = 2131296707;
    public static final int month_navigation_fragment_toggle = 2131296708;
    public static final int month_navigation_next = 2131296709;
    public static final int month_navigation_previous = 2131296710;
    public static final int month_title = 2131296711;
    public static final int motion_base = 2131296712;
    public static final int mraid_close_indicator = 2131296713;
    public static final int mtrl_anchor_parent = 2131296714;
    public static final int mtrl_calendar_day_selector_frame = 2131296715;
    public static final int mtrl_calendar_days_of_week = 2131296716;
    public static final int mtrl_calendar_frame = 2131296717;
    public static final int mtrl_calendar_main_pane = 2131296718;
    public static final int mtrl_calendar_months = 2131296719;
    public static final int mtrl_calendar_selection_frame = 2131296720;
    public static final int mtrl_calendar_text_input_frame = 2131296721;
    public static final int mtrl_calendar_year_selector_frame = 2131296722;
    public static final int mtrl_card_checked_layer_id = 2131296723;
    public static final int mtrl_child_content_container = 2131296724;
    public static final int mtrl_internal_children_alpha_tag = 2131296725;
    public static final int mtrl_motion_snapshot_view = 2131296726;
    public static final int mtrl_picker_fullscreen = 2131296727;
    public static final int mtrl_picker_header = 2131296728;
    public static final int mtrl_picker_header_selection_text = 2131296729;
    public static final int mtrl_picker_header_title_and_selection = 2131296730;
    public static final int mtrl_picker_header_toggle = 2131296731;
    public static final int mtrl_picker_text_input_date = 2131296732;
    public static final int mtrl_picker_text_input_range_end = 2131296733;
    public static final int mtrl_picker_text_input_range_start = 2131296734;
    public static final int mtrl_picker_title_text = 2131296735;
    public static final int mtrl_view_tag_bottom_padding = 2131296736;
    /**
     * multiply (2131296737) follows the mtrl_ run, which ends at 2131296736, because 't' is below
     * 'u'. navigation_header_container then skips to 2131296738, and none (2131296741) leaves
     * 2131296739 and 2131296740 unused.
     */
    public static final int multiply = 2131296737;
    public static final int navigation_header_container = 2131296738;
    public static final int none = 2131296741;
    public static final int normal = 2131296742;
    public static final int notification_background = 2131296743;
    public static final int notification_main_column = 2131296744;
    public static final int notification_main_column_container = 2131296745;
    public static final int off = 2131296746;
    public static final int on = 2131296747;
    public static final int outline = 2131296748;
    public static final int outward = 2131296749;
    public static final int packed = 2131296750;
    public static final int parallax = 2131296751;
    public static final int parent = 2131296752;
    public static final int parentPanel = 2131296753;
    public static final int parentRelative = 2131296754;
    public static final int parent_matrix = 2131296755;
    public static final int password_toggle = 2131296756;
    public static final int path = 2131296757;
    public static final int pathRelative = 2131296758;
    /**
     * percent is 2131296760 while pathRelative is 2131296758, so 2131296759 belongs to no field.
     */
    public static final int percent = 2131296760;
    public static final int pin = 2131296761;
    public static final int position = 2131296762;
    public static final int postLayout = 2131296763;
    public static final int progress_circular = 2131296764;
    public static final int progress_horizontal = 2131296765;
    public static final int radio = 2131296766;
    public static final int rate = 2131296767;
    public static final int rateLater = 2131296768;
    public static final int rectangles = 2131296770;
    public static final int reverseSawtooth = 2131296771;
    public static final int right = 2131296772;
    public static final int rightToLeft = 2131296773;
    public static final int right_icon = 2131296774;
    public static final int right_side = 2131296775;
    public static final int rounded = 2131296776;
    public static final int row_index_key = 2131296777;
    public static final int satellite = 2131296778;
    public static final int save_non_transition_alpha = 2131296779;
    public static final int save_overlay_view = 2131296780;
    public static final int sawtooth = 2131296781;
    public static final int scale = 2131296782;
    public static final int screen = 2131296783;
    public static final int scrollIndicatorDown = 2131296785;
    public static final int scrollIndicatorUp = 2131296786;
    public static final int scrollView = 2131296787;
    public static final int scrollable = 2131296788;
    public static final int search_badge = 2131296789;
    public static final int search_bar = 2131296790;
    public static final int search_button = 2131296791;
    public static final int search_close_btn = 2131296792;
    public static final int search_edit_frame = 2131296793;
    public static final int search_go_btn = 2131296794;
    public static final int search_mag_icon = 2131296795;
    public static final int search_plate = 2131296796;
    public static final int search_src_text = 2131296797;
    public static final int search_voice_btn = 2131296798;
    public static final int select_dialog_listview = 2131296799;
    public static final int selected = 2131296800;
    public static final int selection_type = 2131296801;
    public static final int share = 2131296802;
    public static final int shareLater = 2131296803;
    public static final int shortcut = 2131296804;
    /**
     * sin jumps to 2131296808 after shortcut's 2131296804. Three values, 2131296805 to 2131296807,
     * are unused, and slide (2131296810) skips 2131296809 as well.
     */
    public static final int sin = 2131296808;
    public static final int slide = 2131296810;
    public static final int smallLabel = 2131296811;
    public static final int snackbar_action = 2131296812;
    public static final int snackbar_text = 2131296813;
    public static final int spacer = 2131296816;
    public static final int special_effects_controller_view_tag = 2131296817;
    public static final int spline = 2131296818;
    public static final int split_action_bar = 2131296819;
    public static final int spread = 2131296820;
    public static final int spread_inside = 2131296821;
    public static final int square = 2131296822;
    public static final int src_atop = 2131296823;
    public static final int src_in = 2131296824;
    public static final int src_over = 2131296825;
    public static final int standard = 2131296826;
    public static final int start = 2131296827;
    public static final int startHorizontal = 2131296828;
    public static final int startToEnd = 2131296829;
    public static final int startVertical = 2131296830;
    public static final int staticLayout = 2131296831;
    public static final int staticPostLayout = 2131296832;
    public static final int status_bar_latest_event_content = 2131296833;
    public static final int stop = 2131296834;
    public static final int stretch = 2131296835;
    public static final int submenuarrow = 2131296836;
    public static final int submit_area = 2131296837;
    public static final int tabMode = 2131296838;
    public static final int tag_accessibility_actions = 2131296839;
    public static final int tag_accessibility_clickable_spans = 2131296840;
    public static final int tag_accessibility_heading = 2131296841;
    public static final int tag_accessibility_pane_title = 2131296842;
    public static final int tag_on_apply_window_listener = 2131296843;
    public static final int tag_on_receive_content_listener = 2131296844;
    public static final int tag_on_receive_content_mime_types = 2131296845;
    public static final int tag_screen_reader_focusable = 2131296846;
    public static final int tag_state_description = 2131296847;
    public static final int tag_transition_group = 2131296848;
    public static final int tag_unhandled_key_event_manager = 2131296849;
    public static final int tag_unhandled_key_listeners = 2131296850;
    public static final int tag_window_insets_animation_callback = 2131296851;
    public static final int terrain = 2131296852;
    /**
     * The four test_ constants are consecutive, 2131296853 to 2131296856. checkbox names sort
     * before radiobutton, and android_ before app_ because 'n' (110) is below 'p' (112).
     */
    public static final int test_checkbox_android_button_tint = 2131296853;
    public static final int test_checkbox_app_button_tint = 2131296854;
    public static final int test_radiobutton_android_button_tint = 2131296855;
    public static final int test_radiobutton_app_button_tint = 2131296856;
    public static final int text = 2131296857;
    public static final int text2 = 2131296858;
    public static final int textSpacerNoButtons = 2131296860;
    public static final int textSpacerNoTitle = 2131296861;
    public static final int text_input_end_icon = 2131296864;
    public static final int text_input_error_icon = 2131296865;
    public static final int text_input_start_icon = 2131296866;
    public static final int textinput_counter = 2131296867;
    public static final int textinput_error = 2131296868;
    public static final int textinput_helper_text = 2131296869;
    public static final int textinput_placeholder = 2131296870;
    public static final int textinput_prefix_text = 2131296871;
    public static final int textinput_suffix_text = 2131296872;
    public static final int time = 2131296873;
    public static final int title = 2131296874;
    public static final int titleDividerNoCustom = 2131296875;
    public static final int title_template = 2131296876;
    public static final int top = 2131296878;
    public static final int topPanel = 2131296879;
    public static final int touch_outside = 2131296880;
    public static final int transition_current_scene = 2131296883;
    public static final int transition_layout_save = 2131296884;
    public static final int transition_position = 2131296885;
    public static final int transition_scene_layoutid_cache = 2131296886;
    public static final int transition_transform = 2131296887;
    public static final int triangle = 2131296888;
    public static final int unchecked = 2131296889;
    public static final int uniform = 2131296890;
    public static final int unlabeled = 2131296891;
    public static final int up = 2131296892;
    /**
     * view_gridItem_userIcon_imgView at 2131296896 follows up at 2131296892, leaving 2131296893
     * through 2131296895 unused.
     */
    public static final int view_gridItem_userIcon_imgView = 2131296896;
    public static final int view_infoWindow_frameLayout_separatorLineAboveCommentGroup = 2131296897;
    public static final int view_infoWindow_frameLayout_separatorLineBelowTitleAndThumbnail = 2131296898;
    /**
     * The static block gives the four infoWindow blank finals 2131296899, 2131296900, 2131296903
     * and 2131296906, so they are not consecutive. No field holds 2131296901, 2131296902,
     * 2131296904 or 2131296905.
     */
    public static final int view_infoWindow_imgView_thumbnail;
    public static final int view_infoWindow_llayout_commentGroup;
    public static final int view_infoWindow_text_latestComment;
    public static final int view_infoWindow_text_title;
    /**
     * The item3statePost constants run from 2131296907 to 2131296912, right after the infoWindow
     * title's 2131296906. They are followed by the itemGridThreeState and itemMultiTextPost
     * constants up to 2131296918.
     */
    public static final int view_item3statePost_chbox_noSmoking = 2131296907;
    public static final int view_item3statePost_chbox_separatedSmoking = 2131296908;
    public static final int view_item3statePost_chbox_smokingHeaven = 2131296909;
    public static final int view_item3statePost_rlayout_smoking = 2131296910;
    public static final int view_item3statePost_text_smokingName = 2131296911;
    public static final int view_item3statePost_text_title = 2131296912;
    public static final int view_itemGridThreeState_separator = 2131296913;
    public static final int view_itemGridThreeState_text_itemName = 2131296914;
    public static final int view_itemGridThreeState_text_state = 2131296915;
    public static final int view_itemMultiTextPost_editText = 2131296916;
    public static final int view_itemMultiTextPost_text_headerMark = 2131296917;
    public static final int view_itemMultiTextPost_text_optionName = 2131296918;
    /**
     * The three reputation spinner blank finals take 2131296919 to 2131296921. DropDown sorts
     * before the plain spinner name because 'D' (68) is below 'R' (82).
     */
    public static final int view_itemSpinnerDropDownReputation_imgView;
    public static final int view_itemSpinnerDropDownReputation_text;
    public static final int view_itemSpinnerReputation_imgView;
    public static final int view_listFooter_comment_btn_continue;
    public static final int view_listFooter_comment_progress;
    public static final int view_listFooter_text_noCommentPosted;
    /**
     * view_listHeaderAboutMarkerPin_TextView_topDescription sorts before the
     * view_listHeader_comment names because 'A' (65) is below '_' (95). It gets 2131296925, and
     * the comment header fields follow from 2131296926.
     */
    public static final int view_listHeaderAboutMarkerPin_TextView_topDescription;
    public static final int view_listHeader_comment_Button_stamp;
    public static final int view_listHeader_comment_HscrollView_pictures;
    public static final int view_listHeader_comment_ImageView_likeGeoObjectIcon;
    public static final int view_listHeader_comment_RelativeLayout_likeGeoObject;
    public static final int view_listHeader_comment_frameLayout_picturesParent;
    public static final int view_listHeader_comment_frameLayout_separatorOfRectangleAd;
    public static final int view_listHeader_comment_frameLayout_viewOnMapButton;
    public static final int view_listHeader_comment_imgBtn_editGeoObject;
    public static final int view_listHeader_comment_llayout_pictures;
    public static final int view_listHeader_comment_progress_1;
    public static final int view_listHeader_comment_progress_2;
    public static final int view_listHeader_comment_progress_3;
    public static final int view_listHeader_comment_progress_4;
    public static final int view_listHeader_comment_progress_5;
    public static final int view_listHeader_comment_progress_download;
    public static final int view_listHeader_comment_progress_likeGeoObject;
    public static final int view_listHeader_comment_rLayout_rectangleAd;
    /**
     * These two constants, 2131296943 and 2131296944, sit inside a run of blank finals. The blank
     * final on the next line gets 2131296945, so the values stay in one ascending line across both
     * kinds.
     */
    public static final int view_listHeader_comment_text_likeGeoObjectDescription = 2131296943;
    public static final int view_listHeader_comment_text_likeGeoObjectLikeTitle = 2131296944;
    public static final int view_listHeader_comment_text_likeGeoObjectNumberOfLikes;
    public static final int view_listHeader_comment_text_name;
    public static final int view_listHeader_comment_text_start1;
    public static final int view_listHeader_comment_text_start2;
    public static final int view_listHeader_comment_text_start3;
    public static final int view_listHeader_comment_text_start4;
    public static final int view_listHeader_comment_text_start5;
    public static final int view_listHeader_comment_text_viewOnMap = 2131296952;
    /**
     * view_listItem2state_chbox is a blank final with 2131296953. The 3state constants that follow
     * are 2131296954 to 2131296956, because '2' is below '3'.
     */
    public static final int view_listItem2state_chbox;
    public static final int view_listItem3state_chbox_NO = 2131296954;
    public static final int view_listItem3state_chbox_YES = 2131296955;
    public static final int view_listItem3state_text_optionName = 2131296956;
    public static final int view_listItemAboutMarkerPin_ImageView_pin;
    public static final int view_listItemAboutMarkerPin_TextView_description;
    public static final int view_listItemMultiTextPost_linearLayout_root = 2131296959;
    public static final int view_listItemStamp_ImageView_top;
    public static final int view_listItemStamp_TextView_pointName;
    public static final int view_listItemStamp_TextView_stampTime;
    public static final int view_listItem_comment_ImageView_geoObjectMarkerPin;
    public static final int view_listItem_comment_ImageView_likeButtonIcon;
    public static final int view_listItem_comment_LinearLayout_geoObjectInfoParent;
    /**
     * This is the only constant among the view_listItem_comment fields. At 2131296966 it lies
     * between the blank finals geoObjectInfoParent (2131296965) and likeButtonParent (2131296967).
     */
    public static final int view_listItem_comment_LinearLayout_withOutGeoObjectInfoParent = 2131296966;
    public static final int view_listItem_comment_RelativeLayout_likeButtonParent;
    public static final int view_listItem_comment_imgView_reputation;
    public static final int view_listItem_comment_imgView_userIcon;
    public static final int view_listItem_comment_llayout_hukidashi;
    public static final int view_listItem_comment_llayout_pictures;
    public static final int view_listItem_comment_progress_likeButton;
    public static final int view_listItem_comment_text_comment;
    public static final int view_listItem_comment_text_geoObjectName;
    public static final int view_listItem_comment_text_numOfLikes;
    public static final int view_listItem_comment_text_time;
    public static final int view_listItem_comment_text_userName;
    /**
     * The mapSubMenu fields span 2131296988 to 2131296996. Blank finals take all of them except
     * 2131296994, which is the constant linearLayout_chimeiSearchTitle. 2131296991 belongs to no
     * field, and 2131296978 to 2131296987 are also unused after the last comment item.
     */
    public static final int view_mapSubMenu_btn_jump;
    public static final int view_mapSubMenu_checkBox_stampedOnly;
    public static final int view_mapSubMenu_edit_jump;
    public static final int view_mapSubMenu_imgBtn_down;
    public static final int view_mapSubMenu_imgBtn_up;
    public static final int view_mapSubMenu_linearLayout_chimeiSearchTitle = 2131296994;
    public static final int view_mapSubMenu_root;
    public static final int view_mapSubMenu_scrollView;
    /**
     * The four separators and two textView constants are consecutive, 2131296997 through
     * 2131297002, directly after view_mapSubMenu_scrollView's 2131296996. separator_0n ascends
     * with n here because each n is a single digit.
     */
    public static final int view_mapSubMenu_separator_01 = 2131296997;
    public static final int view_mapSubMenu_separator_02 = 2131296998;
    public static final int view_mapSubMenu_separator_03 = 2131296999;
    public static final int view_mapSubMenu_separator_04 = 2131297000;
    public static final int view_mapSubMenu_textView_chimeiSearch = 2131297001;
    public static final int view_mapSubMenu_textView_shiborikomiSearchTitle = 2131297002;
    /**
     * view_offset_helper at 2131297003 continues with no gap. 't' in view_tree_ sorts after 'o' in
     * view_offset_, so the tree owners follow at 2131297004 to 2131297006.
     */
    public static final int view_offset_helper = 2131297003;
    public static final int view_tree_lifecycle_owner = 2131297004;
    public static final int view_tree_saved_state_registry_owner = 2131297005;
    public static final int view_tree_view_model_store_owner = 2131297006;
    public static final int visible = 2131297007;
    public static final int visible_removing_fragment_view_tag = 2131297008;
    public static final int webview = 2131297009;
    public static final int wide = 2131297010;
    public static final int window = 2131297011;
    /**
     * withinBounds is 2131297013, leaving 2131297012 unused. zero_corner_chip, at 2131297016, is
     * the largest value in the class. The whole range spans 2131296257 to 2131297016, a width of
     * 759, far below Integer.MAX_VALUE (2147483647), so no value overflows int.
     */
    public static final int withinBounds = 2131297013;
    public static final int wrap = 2131297014;
    public static final int wrap_content = 2131297015;
    public static final int zero_corner_chip = 2131297016;

    static {
        // The assignments follow the declaration order and the ascending values. Their order does
        // not change any result, because no statement reads another field.
        AboutMarkerPinDialogFragment_ListView = 2131296257;
        activity_MyStampList_ListView_stampList = 2131296324;
        activity_MyStampList_TextView_numOfStamps = 2131296325;
        activity_account_information_Button_changeEmailAddress = 2131296326;
        activity_account_information_Button_changePassword = 2131296327;
        activity_account_information_Button_deleteAccount = 2131296328;
        activity_account_information_Button_logout = 2131296329;
        activity_account_information_TextView_emailAddress = 2131296330;
        activity_account_information_TextView_password = 2131296331;
        activity_account_registration_Button_registerAccount = 2131296332;
        activity_account_registration_EditText_emailAddress = 2131296333;
        activity_account_registration_EditText_password = 2131296334;
        activity_btn_submit = 2131296335;
        activity_disableAds_Button_cancelSubscription = 2131296337;
        activity_disableAds_Button_subscribe = 2131296338;
        activity_disableAds_TextView_alreadySubscribed = 2131296339;
        activity_disableAds_TextView_annotation = 2131296340;
        activity_disableAds_TextView_description = 2131296341;
        activity_disableAds_TextView_eulaLink = 2131296342;
        activity_editGeoObject_edit_memo = 2131296343;
        activity_editGeoObject_edit_name = 2131296344;
        activity_editGeoObject_fragment_picture = 2131296352;
        activity_editGeoObject_scrollView = 2131296355;
        activity_editLatLng_btn_cancelTarget = 2131296358;
        activity_editLatLng_btn_decideTarget = 2131296359;
        activity_editLatLng_fragment_map = 2131296360;
        activity_info_fragment_writeComment = 2131296362;
        activity_info_imgBtn_writeCommentSwitcher = 2131296363;
        activity_info_listView_comments = 2131296364;
        activity_info_rlayout_footerAdGroup = 2131296365;
        activity_login_Button_accountRegistration = 2131296366;
        activity_login_Button_forgotPassword = 2131296367;
        activity_login_Button_login = 2131296368;
        activity_login_EditText_emailAddress = 2131296369;
        activity_login_EditText_password = 2131296370;
        activity_map_btn_cancelTarget = 2131296372;
        activity_map_btn_decideTarget = 2131296373;
        activity_map_card_like_detail_view_parent = 2131296374;
        activity_map_drawerLayout = 2131296375;
        activity_map_fragment_map = 2131296377;
        activity_map_imageButton_postNewGeoObjectAsFloatingActionButton = 2131296378;
        activity_map_imgView_progerss = 2131296379;
        activity_map_rlayout_adGroup = 2131296382;
        activity_map_rlayout_messageBar = 2131296383;
        activity_map_rlayout_postGeoObject = 2131296384;
        activity_map_text_messageBar = 2131296385;
        activity_pictureView_viewPager = 2131296386;
        activity_simpleWebView_imageView_progress = 2131296387;
        activity_simpleWebView_webView = 2131296388;
        activity_timeline_listView_comments = 2131296389;
        // These four lines fill 2131296513 to 2131296516, the gap between
        // fragment_2stateAndSearch_listView (2131296512) and fragment_3statePost_listView
        // (2131296517).
        fragment_2stateORSearch_chbox_2StateORoptions = 2131296513;
        fragment_2stateORSearch_listView = 2131296514;
        fragment_2stateORSearch_llayout_contentsParent = 2131296515;
        fragment_2stateORSearch_llayout_root = 2131296516;
        // The picturePost pair gets 2131296582 and 2131296583, and tooManyPictures gets
        // 2131296585. 2131296584 is not assigned here because
        // fragment_picturePost_text_fragmentTitle already holds it as a constant.
        fragment_picturePost_imgBtn_addPicture = 2131296582;
        fragment_picturePost_llayout_pictures = 2131296583;
        fragment_picturePost_text_tooManyPictures = 2131296585;
        fragment_spinnerPost_spinner = 2131296597;
        fragment_spinnerPost_text_title = 2131296598;
        fragment_textPost_edit = 2131296604;
        fragment_textPost_text_nameForUser = 2131296605;
        fragment_writeComment_btn_commentSubmit = 2131296611;
        fragment_writeComment_edit_comment = 2131296612;
        fragment_writeComment_edit_userName = 2131296613;
        fragment_writeComment_imgBtn_addPicture = 2131296614;
        fragment_writeComment_imgView_userIcon = 2131296615;
        fragment_writeComment_llayout_pictures = 2131296616;
        fragment_writeComment_spinner_reputation = 2131296617;
        // The menu values run from 2131296683 to 2131296701 and skip only 2131296691, the constant
        // menu_map_coupon. The sequence therefore has no gap once both kinds are counted.
        menu_info_edit_info = 2131296683;
        menu_info_edit_lat_lng = 2131296684;
        menu_info_reload = 2131296685;
        menu_info_request_remove = 2131296686;
        menu_info_share = 2131296687;
        menu_info_start_navigation = 2131296688;
        menu_map_about_marker_pins = 2131296689;
        menu_map_account_information = 2131296690;
        menu_map_disable_ads = 2131296692;
        menu_map_eula = 2131296693;
        menu_map_license = 2131296694;
        menu_map_login = 2131296695;
        menu_map_my_stamp_list = 2131296696;
        menu_map_open_submenu = 2131296697;
        menu_map_post_new_geo_object = 2131296698;
        menu_map_privacy_policy = 2131296699;
        menu_map_reload = 2131296700;
        menu_map_show_timeline = 2131296701;
        // 2131296899, 2131296900, 2131296903 and 2131296906 leave holes at 901, 902, 904 and 905.
        // A new field placed among these names by sort order could take one of those values
        // without shifting the rest.
        view_infoWindow_imgView_thumbnail = 2131296899;
        view_infoWindow_llayout_commentGroup = 2131296900;
        view_infoWindow_text_latestComment = 2131296903;
        view_infoWindow_text_title = 2131296906;
        view_itemSpinnerDropDownReputation_imgView = 2131296919;
        view_itemSpinnerDropDownReputation_text = 2131296920;
        view_itemSpinnerReputation_imgView = 2131296921;
        view_listFooter_comment_btn_continue = 2131296922;
        view_listFooter_comment_progress = 2131296923;
        view_listFooter_text_noCommentPosted = 2131296924;
        view_listHeaderAboutMarkerPin_TextView_topDescription = 2131296925;
        // The comment-header blank finals take 2131296926 through 2131296942 in declaration order.
        // progress_1 to progress_5 are consecutive (2131296935 to 2131296939) because their
        // single-digit suffixes sort the same way as strings and as numbers.
        view_listHeader_comment_Button_stamp = 2131296926;
        view_listHeader_comment_HscrollView_pictures = 2131296927;
        view_listHeader_comment_ImageView_likeGeoObjectIcon = 2131296928;
        view_listHeader_comment_RelativeLayout_likeGeoObject = 2131296929;
        view_listHeader_comment_frameLayout_picturesParent = 2131296930;
        view_listHeader_comment_frameLayout_separatorOfRectangleAd = 2131296931;
        view_listHeader_comment_frameLayout_viewOnMapButton = 2131296932;
        view_listHeader_comment_imgBtn_editGeoObject = 2131296933;
        view_listHeader_comment_llayout_pictures = 2131296934;
        view_listHeader_comment_progress_1 = 2131296935;
        view_listHeader_comment_progress_2 = 2131296936;
        view_listHeader_comment_progress_3 = 2131296937;
        view_listHeader_comment_progress_4 = 2131296938;
        view_listHeader_comment_progress_5 = 2131296939;
        view_listHeader_comment_progress_download = 2131296940;
        view_listHeader_comment_progress_likeGeoObject = 2131296941;
        view_listHeader_comment_rLayout_rectangleAd = 2131296942;
        // 2131296945 resumes just above the constant
        // view_listHeader_comment_text_likeGeoObjectLikeTitle (2131296944). The text_start fields
        // then run from 2131296947 to 2131296951, and text_viewOnMap's constant 2131296952 comes
        // right after.
        view_listHeader_comment_text_likeGeoObjectNumberOfLikes = 2131296945;
        view_listHeader_comment_text_name = 2131296946;
        view_listHeader_comment_text_start1 = 2131296947;
        view_listHeader_comment_text_start2 = 2131296948;
        view_listHeader_comment_text_start3 = 2131296949;
        view_listHeader_comment_text_start4 = 2131296950;
        view_listHeader_comment_text_start5 = 2131296951;
        view_listItem2state_chbox = 2131296953;
        view_listItemAboutMarkerPin_ImageView_pin = 2131296957;
        view_listItemAboutMarkerPin_TextView_description = 2131296958;
        view_listItemStamp_ImageView_top = 2131296960;
        view_listItemStamp_TextView_pointName = 2131296961;
        view_listItemStamp_TextView_stampTime = 2131296962;
        view_listItem_comment_ImageView_geoObjectMarkerPin = 2131296963;
        view_listItem_comment_ImageView_likeButtonIcon = 2131296964;
        view_listItem_comment_LinearLayout_geoObjectInfoParent = 2131296965;
        // The assigned value jumps from 2131296965 to 2131296967 because 2131296966 is the
        // constant view_listItem_comment_LinearLayout_withOutGeoObjectInfoParent.
        view_listItem_comment_RelativeLayout_likeButtonParent = 2131296967;
        view_listItem_comment_imgView_reputation = 2131296968;
        view_listItem_comment_imgView_userIcon = 2131296969;
        view_listItem_comment_llayout_hukidashi = 2131296970;
        view_listItem_comment_llayout_pictures = 2131296971;
        view_listItem_comment_progress_likeButton = 2131296972;
        view_listItem_comment_text_comment = 2131296973;
        view_listItem_comment_text_geoObjectName = 2131296974;
        view_listItem_comment_text_numOfLikes = 2131296975;
        view_listItem_comment_text_time = 2131296976;
        view_listItem_comment_text_userName = 2131296977;
        // After view_listItem_comment_text_userName (2131296977), the next assigned value is
        // 2131296988. Within this group, 2131296991 is skipped between edit_jump (2131296990) and
        // imgBtn_down (2131296992).
        view_mapSubMenu_btn_jump = 2131296988;
        view_mapSubMenu_checkBox_stampedOnly = 2131296989;
        view_mapSubMenu_edit_jump = 2131296990;
        view_mapSubMenu_imgBtn_down = 2131296992;
        view_mapSubMenu_imgBtn_up = 2131296993;
        view_mapSubMenu_root = 2131296995;
        // This is the last assignment, at 2131296996. Once the block finishes, every blank final
        // holds its value for the rest of the run. Any code that ran during this class's
        // initialization before this point would have read 0 from a blank final, but no statement
        // here reads one.
        view_mapSubMenu_scrollView = 2131296996;
    }
}
