/*
 * Defines a flat table of named int constants and has no behavior. The 89 values run consecutively
 * from 2131361792 to 2131361880, one step per line, so every constant is distinct. The names
 * appear in character order, so each value equals the first one plus the constant's position in
 * that order.
 */
package com.lanrelia.geoobjectmap;

public final class IntegerIds {
    /**
     * The first constant. Any other constant's value is this one plus the number of lines above
     * it, so status_bar_notification_info_maxnum, 88 lines down, is 2131361792 + 88 = 2131361880.
     */
    public static final int abc_config_activityDefaultDur = 2131361792;
    public static final int abc_config_activityShortDur = 2131361793;
    /**
     * app_bar_elevation_anim_duration precedes the appirator constants because the underscore
     * character sorts before the letter i.
     */
    public static final int app_bar_elevation_anim_duration = 2131361794;
    /**
     * The eight appirator constants run from 2131361795 to 2131361802. The four containing sns
     * follow the four without it, because "d", "e" and "l" all sort before "s".
     */
    public static final int appirator_days_before_reminding = 2131361795;
    public static final int appirator_days_until_prompt = 2131361796;
    public static final int appirator_events_until_prompt = 2131361797;
    public static final int appirator_launches_until_prompt = 2131361798;
    public static final int appirator_sns_days_before_reminding = 2131361799;
    public static final int appirator_sns_days_until_prompt = 2131361800;
    public static final int appirator_sns_events_until_prompt = 2131361801;
    public static final int appirator_sns_launches_until_prompt = 2131361802;
    public static final int bottom_sheet_slide_duration = 2131361803;
    public static final int cancel_button_image_alpha = 2131361804;
    /**
     * The two comment constants sit between cancel_button_image_alpha and config_tooltipAnimTime
     * because "comm" sorts before "conf".
     */
    public static final int comment_comment = 2131361805;
    public static final int comment_user_name = 2131361806;
    public static final int config_tooltipAnimTime = 2131361807;
    /**
     * The coordinate constants form one block of 40, from 2131361808 through 2131361847, ordered
     * by the text after the prefix. For example, coordinate_features comes before coordinate_fee
     * because "a" sorts before "e", and coordinate_fee comes before coordinate_fee_description
     * because a shorter prefix sorts first.
     */
    public static final int coordinate_accident_description = 2131361808;
    public static final int coordinate_address = 2131361809;
    public static final int coordinate_business_type = 2131361810;
    public static final int coordinate_episode = 2131361811;
    public static final int coordinate_estate_number = 2131361812;
    public static final int coordinate_facility_description = 2131361813;
    public static final int coordinate_features = 2131361814;
    public static final int coordinate_fee = 2131361815;
    public static final int coordinate_fee_description = 2131361816;
    public static final int coordinate_fishes = 2131361817;
    public static final int coordinate_gym_level = 2131361818;
    public static final int coordinate_history_description = 2131361819;
    public static final int coordinate_holiday = 2131361820;
    public static final int coordinate_homepage_url = 2131361821;
    public static final int coordinate_item_name = 2131361822;
    public static final int coordinate_mail_address = 2131361823;
    public static final int coordinate_master_name = 2131361824;
    public static final int coordinate_memo = 2131361825;
    public static final int coordinate_monster_name = 2131361826;
    public static final int coordinate_monster_type = 2131361827;
    public static final int coordinate_name = 2131361828;
    public static final int coordinate_osusume_info = 2131361829;
    public static final int coordinate_osusume_moe = 2131361830;
    public static final int coordinate_other_facilities = 2131361831;
    public static final int coordinate_parking_fee = 2131361832;
    public static final int coordinate_parking_fee_description = 2131361833;
    /**
     * coordinate_person_i_am_looking_for precedes coordinate_person_name because "i" sorts before
     * "n".
     */
    public static final int coordinate_person_i_am_looking_for = 2131361834;
    public static final int coordinate_person_name = 2131361835;
    public static final int coordinate_phenomenon = 2131361836;
    public static final int coordinate_phone_number = 2131361837;
    public static final int coordinate_recommended_menu = 2131361838;
    public static final int coordinate_remarks = 2131361839;
    public static final int coordinate_sale_day = 2131361840;
    public static final int coordinate_service = 2131361841;
    public static final int coordinate_side_menu = 2131361842;
    /**
     * The three sns constants, 2131361843 to 2131361845, order id before service before url.
     */
    public static final int coordinate_sns_id = 2131361843;
    public static final int coordinate_sns_service_name_for_other = 2131361844;
    public static final int coordinate_sns_url = 2131361845;
    public static final int coordinate_traffic_access = 2131361846;
    public static final int coordinate_trainer_level = 2131361847;
    public static final int design_snackbar_text_max_lines = 2131361848;
    public static final int design_tab_indicator_anim_duration_ms = 2131361849;
    /**
     * The three durations constants, 2131361850 to 2131361852, place super_long after short,
     * because "h" sorts before "u".
     */
    public static final int durations_long_index_of_zero = 2131361850;
    public static final int durations_short_index_of_zero = 2131361851;
    public static final int durations_super_long_index_of_zero = 2131361852;
    public static final int google_play_services_version = 2131361853;
    public static final int growthpush_app_id = 2131361854;
    public static final int hide_password_duration = 2131361855;
    /**
     * The three i_mobile constants precede the info_activity block because the underscore
     * character sorts before the letter n.
     */
    public static final int i_mobile_media_id = 2131361856;
    public static final int i_mobile_publisher_id = 2131361857;
    public static final int i_mobile_spot_id = 2131361858;
    /**
     * The eight info_activity constants, 2131361859 to 2131361866, put footer_banner before
     * rectangle. Within each group, the three i_mobile ids come before the nend spot id.
     */
    public static final int info_activity_footer_banner_i_mobile_media_id = 2131361859;
    public static final int info_activity_footer_banner_i_mobile_publisher_id = 2131361860;
    public static final int info_activity_footer_banner_i_mobile_spot_id = 2131361861;
    public static final int info_activity_footer_banner_nend_spot_id = 2131361862;
    public static final int info_activity_rectangle_i_mobile_media_id = 2131361863;
    public static final int info_activity_rectangle_i_mobile_publisher_id = 2131361864;
    public static final int info_activity_rectangle_i_mobile_spot_id = 2131361865;
    public static final int info_activity_rectangle_nend_spot_id = 2131361866;
    /**
     * The ten mtrl constants run from 2131361867 to 2131361876, with mtrl_calendar before
     * mtrl_card because "l" sorts before "r".
     */
    public static final int mtrl_badge_max_character_count = 2131361867;
    public static final int mtrl_btn_anim_delay_ms = 2131361868;
    public static final int mtrl_btn_anim_duration_ms = 2131361869;
    public static final int mtrl_calendar_header_orientation = 2131361870;
    public static final int mtrl_calendar_selection_text_lines = 2131361871;
    public static final int mtrl_calendar_year_selector_span = 2131361872;
    public static final int mtrl_card_anim_delay_ms = 2131361873;
    public static final int mtrl_card_anim_duration_ms = 2131361874;
    public static final int mtrl_chip_anim_duration = 2131361875;
    public static final int mtrl_tab_indicator_anim_duration_ms = 2131361876;
    /**
     * nend_interstitial_spot_id precedes nend_spot_id because "i" sorts before "s".
     */
    public static final int nend_interstitial_spot_id = 2131361877;
    public static final int nend_spot_id = 2131361878;
    public static final int show_password_duration = 2131361879;
    /**
     * The last constant, 88 above the first.
     */
    public static final int status_bar_notification_info_maxnum = 2131361880;
}
