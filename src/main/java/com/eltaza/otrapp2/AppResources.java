/*
 * Holds a fixed table of int ids, one for each named string, gathered in the nested class Strings
 * so that callers write AppResources.Strings.name. Every value is a compile-time constant, and
 * there are no methods, no mutable state and no required call order. The 737 names run in
 * ascending character order, and their values rise by one with each name, from 2131820544 up to
 * 2131821280, so a name's position in the list fixes its number. Any class that reads one of these
 * constants gets the value copied into its own compiled code, so a change here takes effect there
 * only after that class is recompiled too.
 */
package com.eltaza.otrapp2;

/**
 * String resource ids of the app.
 */
public final class AppResources {

    /**
     * Static, so its constants are reached through the type name alone, with no enclosing
     * AppResources object, and final, so no subclass can add members to it. Each field is a static
     * final int set from a literal, which makes it a constant expression that may serve as a
     * switch case label. No two values are equal, so any mix of these names in one switch compiles
     * without a duplicate-label error.
     */
    public static final class Strings {
    /**
     * First and lowest id, at offset 0. Each later constant equals this value plus its zero-based
     * position in the list: the constant 49 places further down, app_name, is 2131820544 + 49 =
     * 2131820593. The abc_ run that starts here holds 31 ids, 2131820544 to 2131820574, ending at
     * abc_toolbar_collapse_description.
     */
    public static final int abc_action_bar_home_description=2131820544;
    public static final int abc_action_bar_home_description_format=2131820545;
    public static final int abc_action_bar_home_subtitle_description_format=2131820546;
    public static final int abc_action_bar_up_description=2131820547;
    public static final int abc_action_menu_overflow_description=2131820548;
    public static final int abc_action_mode_done=2131820549;
    public static final int abc_activity_chooser_view_see_all=2131820550;
    /**
     * abc_activity_chooser_view_see_all sorts before this name because '_' (code 95) is lower than
     * 'c' (code 99) at the first character where the two names differ. That puts them at
     * 2131820550 and 2131820551.
     */
    public static final int abc_activitychooserview_choose_application=2131820551;
    public static final int abc_capital_off=2131820552;
    public static final int abc_capital_on=2131820553;
    /**
     * The twelve abc_font_family_ names, 2131820554 through 2131820565, sort by their suffixes.
     * body_1 and body_2 come first, and display_1 to display_4 sit together at 2131820558 to
     * 2131820561. The numeric order follows spelling and says nothing about how the names relate
     * to each other.
     */
    public static final int abc_font_family_body_1_material=2131820554;
    public static final int abc_font_family_body_2_material=2131820555;
    public static final int abc_font_family_button_material=2131820556;
    public static final int abc_font_family_caption_material=2131820557;
    public static final int abc_font_family_display_1_material=2131820558;
    public static final int abc_font_family_display_2_material=2131820559;
    public static final int abc_font_family_display_3_material=2131820560;
    public static final int abc_font_family_display_4_material=2131820561;
    public static final int abc_font_family_headline_material=2131820562;
    public static final int abc_font_family_menu_material=2131820563;
    public static final int abc_font_family_subhead_material=2131820564;
    public static final int abc_font_family_title_material=2131820565;
    public static final int abc_search_hint=2131820566;
    public static final int abc_searchview_description_clear=2131820567;
    public static final int abc_searchview_description_query=2131820568;
    public static final int abc_searchview_description_search=2131820569;
    public static final int abc_searchview_description_submit=2131820570;
    public static final int abc_searchview_description_voice=2131820571;
    public static final int abc_shareactionprovider_share_with=2131820572;
    public static final int abc_shareactionprovider_share_with_application=2131820573;
    public static final int abc_toolbar_collapse_description=2131820574;
    /**
     * The prefix changes here, but the ids continue without a gap: access_sf_more takes
     * 2131820575, one past the last abc_ value. All prefixes share one running sequence, and no
     * group starts at a round number of its own.
     */
    public static final int access_sf_more=2131820575;
    public static final int access_tv_pilot_more=2131820576;
    public static final int accessibility=2131820577;
    public static final int account=2131820578;
    public static final int account_created=2131820579;
    public static final int account_details=2131820580;
    public static final int account_error=2131820581;
    public static final int account_text=2131820582;
    public static final int account_x_updated_to_y=2131820583;
    public static final int added_to_clipboard=2131820584;
    public static final int alarm_cancelled=2131820585;
    public static final int alarm_is_set_x=2131820586;
    public static final int all=2131820587;
    public static final int all_files=2131820588;
    public static final int all_off=2131820589;
    public static final int all_on=2131820590;
    public static final int alphabetical_sorting=2131820591;
    public static final int amazon_has_no_browser=2131820592;
    /**
     * A worked check of the position rule: 2131820593 − 2131820544 = 49, and this is the fiftieth
     * name from the top. Because order and a step of one both hold, inserting an earlier-sorting
     * name while keeping them would raise this value and every later one by one, and callers
     * compiled against the old numbers would keep the stale values.
     */
    public static final int app_name=2131820593;
    public static final int appbar_scrolling_view_behavior=2131820594;
    public static final int auto_play=2131820595;
    public static final int background=2131820596;
    public static final int bad_download=2131820597;
    public static final int bad_java=2131820598;
    public static final int bad_version_info=2131820599;
    public static final int bad_wifi_network=2131820600;
    public static final int base_directory=2131820601;
    public static final int battery_optimization=2131820602;
    public static final int battery_optimization_disabled=2131820603;
    public static final int battery_optimization_enabled=2131820604;
    public static final int battery_optimization_request=2131820605;
    public static final int billing_error=2131820606;
    public static final int billing_unsupported=2131820607;
    public static final int bottom_sheet_behavior=2131820608;
    public static final int calendar=2131820609;
    public static final int cancel=2131820610;
    public static final int cancel_download=2131820611;
    public static final int cannot_open_directory=2131820612;
    public static final int cannot_write_kitkat=2131820613;
    public static final int cant_load_lib=2131820614;
    public static final int card_expires=2131820615;
    public static final int card_number=2131820616;
    public static final int card_security=2131820617;
    public static final int cast_notification_connected_message=2131820618;
    public static final int cast_notification_connecting_message=2131820619;
    public static final int cast_notification_disconnect=2131820620;
    public static final int cast_transcode_comment=2131820621;
    /**
     * Start of the largest single-prefix run, ccl_, which covers 73 constants from 2131820622 here
     * to ccl_version at 2131820694. The sub-runs ccl_caption_, ccl_failed_, ccl_key_caption_ and
     * ccl_prefs_caption_ sit inside it in sorted order, not grouped by use.
     */
    public static final int ccl_cancel=2131820622;
    public static final int ccl_caption=2131820623;
    public static final int ccl_caption_audio=2131820624;
    public static final int ccl_caption_no_audio_tracks=2131820625;
    public static final int ccl_caption_no_text_tracks=2131820626;
    public static final int ccl_caption_no_tracks_available=2131820627;
    public static final int ccl_caption_subtitles=2131820628;
    public static final int ccl_casting_to_device=2131820629;
    public static final int ccl_disconnect=2131820630;
    public static final int ccl_error=2131820631;
    /**
     * The eighteen ccl_failed_ names take 2131820632 through 2131820649. The ccl_failed_to_
     * entries come last because 't' follows the 'n', 'p', 'r' and 's' that open the earlier
     * suffixes.
     */
    public static final int ccl_failed_app_launch_timeout=2131820632;
    public static final int ccl_failed_authorization_timeout=2131820633;
    public static final int ccl_failed_no_connection=2131820634;
    public static final int ccl_failed_no_connection_short=2131820635;
    public static final int ccl_failed_no_connection_trans=2131820636;
    public static final int ccl_failed_perform_action=2131820637;
    public static final int ccl_failed_receiver_player_error=2131820638;
    public static final int ccl_failed_seek=2131820639;
    public static final int ccl_failed_setting_volume=2131820640;
    public static final int ccl_failed_status_request=2131820641;
    public static final int ccl_failed_to_connect=2131820642;
    public static final int ccl_failed_to_find_app=2131820643;
    public static final int ccl_failed_to_launch_app=2131820644;
    public static final int ccl_failed_to_load_media=2131820645;
    public static final int ccl_failed_to_pause=2131820646;
    public static final int ccl_failed_to_play=2131820647;
    public static final int ccl_failed_to_set_track_style=2131820648;
    public static final int ccl_failed_to_stop=2131820649;
    public static final int ccl_forward=2131820650;
    public static final int ccl_info_na=2131820651;
    public static final int ccl_intro_overlay_button_text=2131820652;
    /**
     * Eight ccl_key_caption_ ids run from 2131820653 to 2131820660. Their suffixes
     * (background_color, background_opacity, edge_type, enabled, font_family, font_scale,
     * text_color, text_opacity) also appear among the ccl_prefs_caption_ names below, but the two
     * runs are not a fixed distance apart.
     */
    public static final int ccl_key_caption_background_color=2131820653;
    public static final int ccl_key_caption_background_opacity=2131820654;
    public static final int ccl_key_caption_edge_type=2131820655;
    public static final int ccl_key_caption_enabled=2131820656;
    public static final int ccl_key_caption_font_family=2131820657;
    public static final int ccl_key_caption_font_scale=2131820658;
    public static final int ccl_key_caption_text_color=2131820659;
    public static final int ccl_key_caption_text_opacity=2131820660;
    public static final int ccl_live=2131820661;
    public static final int ccl_loading=2131820662;
    public static final int ccl_media_route_menu_title=2131820663;
    public static final int ccl_mini_upnext=2131820664;
    public static final int ccl_no_media_info=2131820665;
    public static final int ccl_none=2131820666;
    public static final int ccl_off=2131820667;
    public static final int ccl_ok=2131820668;
    public static final int ccl_on=2131820669;
    public static final int ccl_pause=2131820670;
    public static final int ccl_pick_tracks=2131820671;
    public static final int ccl_play=2131820672;
    /**
     * Where a ccl_prefs_caption_ setting has both a _title and a _value_default name, the two are
     * adjacent, with the default one higher: 2131820673 and 2131820674 here.
     * ccl_prefs_caption_edge_color_title, ccl_prefs_caption_disabled, ccl_prefs_caption_enabled
     * and ccl_prefs_caption_enabled_title have no such partner, so adding one to a _title id does
     * not always give a default id.
     */
    public static final int ccl_prefs_caption_background_color_title=2131820673;
    public static final int ccl_prefs_caption_background_color_value_default=2131820674;
    public static final int ccl_prefs_caption_background_opacity_title=2131820675;
    public static final int ccl_prefs_caption_background_opacity_value_default=2131820676;
    public static final int ccl_prefs_caption_disabled=2131820677;
    public static final int ccl_prefs_caption_edge_color_title=2131820678;
    public static final int ccl_prefs_caption_edge_type_title=2131820679;
    public static final int ccl_prefs_caption_edge_type_value_default=2131820680;
    public static final int ccl_prefs_caption_enabled=2131820681;
    public static final int ccl_prefs_caption_enabled_title=2131820682;
    public static final int ccl_prefs_caption_font_family_title=2131820683;
    public static final int ccl_prefs_caption_font_family_value_default=2131820684;
    public static final int ccl_prefs_caption_font_scale_title=2131820685;
    public static final int ccl_prefs_caption_font_scale_value_default=2131820686;
    public static final int ccl_prefs_caption_text_color_title=2131820687;
    public static final int ccl_prefs_caption_text_color_value_default=2131820688;
    public static final int ccl_prefs_caption_text_opacity_title=2131820689;
    public static final int ccl_prefs_caption_text_opacity_value_default=2131820690;
    public static final int ccl_rewind=2131820691;
    public static final int ccl_skip_next=2131820692;
    public static final int ccl_skip_previous=2131820693;
    public static final int ccl_version=2131820694;
    /**
     * The eight channel_description_ ids (2131820695 to 2131820702) and the eight channel_name_
     * ids (2131820705 to 2131820712) carry the same suffixes in the same order. Each name id is
     * therefore its description id plus 10, for example alarm 2131820695 to 2131820705. That
     * offset holds only while exactly two other names, channel_list and channel_management, sort
     * between the two runs.
     */
    public static final int channel_description_alarm=2131820695;
    public static final int channel_description_decode=2131820696;
    public static final int channel_description_epg=2131820697;
    public static final int channel_description_ffmpeg=2131820698;
    public static final int channel_description_network=2131820699;
    public static final int channel_description_recommendations=2131820700;
    public static final int channel_description_transfer=2131820701;
    public static final int channel_description_updates=2131820702;
    public static final int channel_list=2131820703;
    public static final int channel_management=2131820704;
    public static final int channel_name_alarm=2131820705;
    public static final int channel_name_decode=2131820706;
    public static final int channel_name_epg=2131820707;
    public static final int channel_name_ffmpeg=2131820708;
    public static final int channel_name_network=2131820709;
    public static final int channel_name_recommendations=2131820710;
    public static final int channel_name_transfer=2131820711;
    public static final int channel_name_updates=2131820712;
    public static final int channel_sorting=2131820713;
    public static final int channels=2131820714;
    public static final int character_counter_pattern=2131820715;
    public static final int chromecast=2131820716;
    public static final int clear_cache=2131820717;
    public static final int clipboard_found=2131820718;
    public static final int close=2131820719;
    public static final int com_crashlytics_android_build_id=2131820720;
    /**
     * The 17 names opening with common_ fill 2131820721 to 2131820737. Inside that run, the
     * enable, install and update sets each come as a _button, _text, _title triple in consecutive
     * ids: enable at 2131820721 to 2131820723, install at 2131820724 to 2131820726, and update at
     * 2131820730 to 2131820732.
     */
    public static final int common_google_play_services_enable_button=2131820721;
    public static final int common_google_play_services_enable_text=2131820722;
    public static final int common_google_play_services_enable_title=2131820723;
    public static final int common_google_play_services_install_button=2131820724;
    public static final int common_google_play_services_install_text=2131820725;
    public static final int common_google_play_services_install_title=2131820726;
    public static final int common_google_play_services_notification_ticker=2131820727;
    public static final int common_google_play_services_unknown_issue=2131820728;
    public static final int common_google_play_services_unsupported_text=2131820729;
    public static final int common_google_play_services_update_button=2131820730;
    public static final int common_google_play_services_update_text=2131820731;
    public static final int common_google_play_services_update_title=2131820732;
    public static final int common_google_play_services_updating_text=2131820733;
    public static final int common_google_play_services_wear_update_text=2131820734;
    public static final int common_open_on_phone=2131820735;
    public static final int common_signin_button_text=2131820736;
    public static final int common_signin_button_text_long=2131820737;
    public static final int complete_x=2131820738;
    public static final int connected_to_server=2131820739;
    public static final int connection_failed=2131820740;
    /**
     * cont sorts before continue_on because a name that is a prefix of another comes first. That
     * gives 2131820741 and 2131820742, and country follows at 2131820743 because 'r' comes after
     * 'i'.
     */
    public static final int cont=2131820741;
    public static final int continue_on=2131820742;
    public static final int country=2131820743;
    public static final int crash_dialog_comment_prompt=2131820744;
    public static final int crash_dialog_ok_toast=2131820745;
    public static final int crash_dialog_text=2131820746;
    public static final int crash_dialog_title=2131820747;
    public static final int crash_toast_text=2131820748;
    public static final int credit=2131820749;
    public static final int credit_added=2131820750;
    public static final int db_size=2131820751;
    /**
     * decode at 2131820752 opens sixteen names that continue with '_' or nothing, ending at
     * decode_write_error, 2131820767. decoded, decoded_ok, decoder and decoder_overwrite follow at
     * 2131820768 to 2131820771, because '_' (95) sorts below 'd' (100) and 'r' (114).
     */
    public static final int decode=2131820752;
    public static final int decode_data_empty=2131820753;
    public static final int decode_finished=2131820754;
    public static final int decode_finished_fail=2131820755;
    public static final int decode_finished_success=2131820756;
    public static final int decode_into_in=2131820757;
    public static final int decode_more=2131820758;
    public static final int decode_notopen_in=2131820759;
    public static final int decode_notopen_out=2131820760;
    public static final int decode_notwrite_mem=2131820761;
    public static final int decode_notwrite_out=2131820762;
    public static final int decode_path=2131820763;
    public static final int decode_path_summary=2131820764;
    public static final int decode_to_path=2131820765;
    public static final int decode_to_path_summary=2131820766;
    public static final int decode_write_error=2131820767;
    public static final int decoded=2131820768;
    public static final int decoded_ok=2131820769;
    public static final int decoder=2131820770;
    public static final int decoder_overwrite=2131820771;
    public static final int default_storage=2131820772;
    public static final int default_web_client_id=2131820773;
    public static final int define_roundedimageview=2131820774;
    public static final int define_smoothprogressbar=2131820775;
    public static final int delete=2131820776;
    public static final int delete_after_decoding=2131820777;
    public static final int developer_always_finish_activities=2131820778;
    public static final int directory=2131820779;
    public static final int directory_found=2131820780;
    public static final int directory_not_found=2131820781;
    public static final int disconnected_from_server=2131820782;
    public static final int display=2131820783;
    /**
     * From download to downloads there are 24 ids, 2131820784 to 2131820807. download_x_failed
     * (2131820801) comes just before downloaded (2131820802) under the same rule that puts '_'
     * ahead of lowercase letters.
     */
    public static final int download=2131820784;
    public static final int download_directory=2131820785;
    public static final int download_directory_readable=2131820786;
    public static final int download_exists=2131820787;
    public static final int download_failed=2131820788;
    public static final int download_failed_no_url=2131820789;
    public static final int download_file_encoded=2131820790;
    public static final int download_link=2131820791;
    public static final int download_manager=2131820792;
    public static final int download_not_ready=2131820793;
    public static final int download_on_wifi_only=2131820794;
    public static final int download_on_wifi_only_more=2131820795;
    public static final int download_options=2131820796;
    public static final int download_success=2131820797;
    public static final int download_success_with_file=2131820798;
    public static final int download_to_path=2131820799;
    public static final int download_to_path_summary=2131820800;
    public static final int download_x_failed=2131820801;
    public static final int downloaded=2131820802;
    public static final int downloading=2131820803;
    public static final int downloading_ffmpeg=2131820804;
    public static final int downloading_file=2131820805;
    public static final int downloading_screenshot=2131820806;
    public static final int downloads=2131820807;
    public static final int drawer_close=2131820808;
    public static final int drawer_open=2131820809;
    public static final int email=2131820810;
    public static final int email_empty=2131820811;
    public static final int email_exists=2131820812;
    public static final int email_invalid=2131820813;
    public static final int empty=2131820814;
    public static final int empty_star_sorted=2131820815;
    /**
     * epg and epg_sorting are adjacent at 2131820816 and 2131820817, and episode and episode_x
     * follow at 2131820818 and 2131820819. epg takes offset 272 from the first id, since
     * 2131820544 + 272 = 2131820816.
     */
    public static final int epg=2131820816;
    public static final int epg_sorting=2131820817;
    public static final int episode=2131820818;
    public static final int episode_x=2131820819;
    /**
     * The five er_ names (2131820820 to 2131820824) sort ahead of the eight error_ names
     * (2131820825 to 2131820832), because "er_" and "err" first differ at '_' against 'r'.
     */
    public static final int er_data_empty=2131820820;
    public static final int er_decode_failed=2131820821;
    public static final int er_mem_er=2131820822;
    public static final int er_req_resp=2131820823;
    public static final int er_wrong_reply=2131820824;
    public static final int error_fd=2131820825;
    public static final int error_filesize=2131820826;
    public static final int error_get_account=2131820827;
    public static final int error_max_retries=2131820828;
    public static final int error_no_headers=2131820829;
    public static final int error_no_memory=2131820830;
    public static final int error_no_permission=2131820831;
    public static final int error_x=2131820832;
    public static final int failed_io=2131820833;
    public static final int failed_login=2131820834;
    public static final int failed_memory=2131820835;
    public static final int failed_write=2131820836;
    public static final int fast_mode=2131820837;
    public static final int favourite=2131820838;
    /**
     * Twenty file_ names occupy 2131820839 to 2131820858. file_ok, file_ok_incomplete and
     * file_ok_size are consecutive (2131820852 to 2131820854) because a shorter name sorts before
     * the longer names it begins.
     */
    public static final int file_check_mem_er=2131820839;
    public static final int file_corrupt=2131820840;
    public static final int file_corrupt_decode=2131820841;
    public static final int file_corrupt_this=2131820842;
    public static final int file_decode_mem_er=2131820843;
    public static final int file_decoded=2131820844;
    public static final int file_incomplete_decode=2131820845;
    public static final int file_incomplete_nodecode=2131820846;
    public static final int file_nootrkey=2131820847;
    public static final int file_notfound=2131820848;
    public static final int file_notopen=2131820849;
    public static final int file_notread=2131820850;
    public static final int file_notread_mem=2131820851;
    public static final int file_ok=2131820852;
    public static final int file_ok_incomplete=2131820853;
    public static final int file_ok_size=2131820854;
    public static final int file_removed=2131820855;
    public static final int file_size_saved=2131820856;
    public static final int file_small=2131820857;
    public static final int file_x=2131820858;
    public static final int firebase_database_url=2131820859;
    public static final int first_long_load=2131820860;
    public static final int first_time_loading=2131820861;
    public static final int five_star=2131820862;
    public static final int foreground_notification_name=2131820863;
    public static final int foreground_title=2131820864;
    public static final int formats=2131820865;
    public static final int four_star=2131820866;
    public static final int free_space_small=2131820867;
    /**
     * The twelve ftp_ ids run from 2131820868 to 2131820879. get_ftp_list (2131820883),
     * missing_ftp_settings, remove_ftp and send_to_ftp land far from them, because sorting uses
     * the whole name from its first character, not any word inside it.
     */
    public static final int ftp_failed=2131820868;
    public static final int ftp_host=2131820869;
    public static final int ftp_list=2131820870;
    public static final int ftp_not=2131820871;
    public static final int ftp_push=2131820872;
    public static final int ftp_push_settings=2131820873;
    public static final int ftp_push_settings_more=2131820874;
    public static final int ftp_share=2131820875;
    public static final int ftp_share_settings=2131820876;
    public static final int ftp_share_settings_more=2131820877;
    public static final int ftp_success=2131820878;
    public static final int ftp_test=2131820879;
    public static final int future=2131820880;
    /**
     * The capital S does not affect this name's position. The comparison with
     * gcm_fallback_notification_channel_label is settled at 'd' against 'f' before the capital is
     * reached, so this name gets 2131820881 and that one 2131820882.
     */
    public static final int gcm_defaultSenderId=2131820881;
    public static final int gcm_fallback_notification_channel_label=2131820882;
    public static final int get_ftp_list=2131820883;
    public static final int google_api_key=2131820884;
    public static final int google_app_id=2131820885;
    public static final int google_crash_reporting_api_key=2131820886;
    public static final int goto_otr=2131820887;
    public static final int happy_hour_beginner=2131820888;
    public static final int happy_hour_more=2131820889;
    public static final int happy_hour_premium=2131820890;
    public static final int help_popup_show_stations=2131820891;
    public static final int help_popup_show_stations_more=2131820892;
    public static final int hidden=2131820893;
    public static final int hide_channels=2131820894;
    public static final int highlights=2131820895;
    /**
     * highlights, highlights_disabled, highlights_long_label and highlights_short_label hold four
     * consecutive ids, 2131820895 to 2131820898. _long_ precedes _short_ because 'l' comes before
     * 's'.
     */
    public static final int highlights_disabled=2131820896;
    public static final int highlights_long_label=2131820897;
    public static final int highlights_short_label=2131820898;
    public static final int homeload_failed=2131820899;
    public static final int homeload_failed_no_url=2131820900;
    public static final int homeload_success=2131820901;
    public static final int horizontal_many_epgs=2131820902;
    public static final int horizontal_many_epgs_more=2131820903;
    public static final int imdb=2131820904;
    public static final int infile_not_exists=2131820905;
    public static final int infile_path_empty=2131820906;
    public static final int info_link=2131820907;
    public static final int information=2131820908;
    public static final int input_data_empty=2131820909;
    public static final int input_x=2131820910;
    public static final int install=2131820911;
    public static final int install_chargeup_title=2131820912;
    public static final int install_chargeup_why=2131820913;
    public static final int install_otr_decoder=2131820914;
    public static final int install_sf=2131820915;
    public static final int introduction_station_manager_1=2131820916;
    public static final int introduction_station_manager_2=2131820917;
    /**
     * The four joda_time_android_ names take 2131820918 to 2131820921. date_time comes first, then
     * the two preposition_ names, then relative_time.
     */
    public static final int joda_time_android_date_time=2131820918;
    public static final int joda_time_android_preposition_for_date=2131820919;
    public static final int joda_time_android_preposition_for_time=2131820920;
    public static final int joda_time_android_relative_time=2131820921;
    public static final int landscape_orientation=2131820922;
    public static final int launch_otr_decoder=2131820923;
    /**
     * Two runs of nine library_ names share the same nine suffixes in the same order. Each
     * smoothprogressbar_ id is therefore its roundedimageview_ counterpart plus 9, for example
     * author 2131820924 to 2131820933. The related define_roundedimageview and
     * define_smoothprogressbar names sit elsewhere, at 2131820774 and 2131820775.
     */
    public static final int library_roundedimageview_author=2131820924;
    public static final int library_roundedimageview_authorWebsite=2131820925;
    public static final int library_roundedimageview_isOpenSource=2131820926;
    public static final int library_roundedimageview_libraryDescription=2131820927;
    public static final int library_roundedimageview_libraryName=2131820928;
    public static final int library_roundedimageview_libraryVersion=2131820929;
    public static final int library_roundedimageview_libraryWebsite=2131820930;
    public static final int library_roundedimageview_licenseId=2131820931;
    public static final int library_roundedimageview_repositoryLink=2131820932;
    public static final int library_smoothprogressbar_author=2131820933;
    public static final int library_smoothprogressbar_authorWebsite=2131820934;
    public static final int library_smoothprogressbar_isOpenSource=2131820935;
    public static final int library_smoothprogressbar_libraryDescription=2131820936;
    public static final int library_smoothprogressbar_libraryName=2131820937;
    public static final int library_smoothprogressbar_libraryVersion=2131820938;
    public static final int library_smoothprogressbar_libraryWebsite=2131820939;
    public static final int library_smoothprogressbar_licenseId=2131820940;
    public static final int library_smoothprogressbar_repositoryLink=2131820941;
    public static final int live=2131820942;
    public static final int live_tv=2131820943;
    public static final int live_tv_content=2131820944;
    public static final int loading=2131820945;
    public static final int local=2131820946;
    public static final int local_epg_result=2131820947;
    public static final int login=2131820948;
    public static final int login_first=2131820949;
    public static final int logout=2131820950;
    public static final int long_loading=2131820951;
    public static final int lost_uri=2131820952;
    public static final int low_memory=2131820953;
    public static final int many_tasks=2131820954;
    public static final int masked_points=2131820955;
    public static final int masked_user=2131820956;
    public static final int media_ready=2131820957;
    public static final int media_route_menu_title=2131820958;
    public static final int memory_out=2131820959;
    /**
     * Twelve menu_ ids fill 2131820960 to 2131820971. A menu_ name is not next to the plain name
     * it extends: menu_search is 2131820968 and search is 2131821142, 174 apart.
     */
    public static final int menu_account=2131820960;
    public static final int menu_calendar=2131820961;
    public static final int menu_clear_cache=2131820962;
    public static final int menu_clear_flix_cache=2131820963;
    public static final int menu_clear_log=2131820964;
    public static final int menu_ftp_test=2131820965;
    public static final int menu_play=2131820966;
    public static final int menu_refresh=2131820967;
    public static final int menu_search=2131820968;
    public static final int menu_settings=2131820969;
    public static final int menu_share=2131820970;
    public static final int menu_website=2131820971;
    public static final int mirror=2131820972;
    public static final int mirror_download=2131820973;
    public static final int missing_ftp_settings=2131820974;
    public static final int month=2131820975;
    /**
     * The mr_ run holds 21 ids, 2131820976 to 2131820996. Its thirteen mr_controller_ names take
     * 2131820982 to 2131820994, with the stop and stop_casting pair at 2131820992 and 2131820993.
     */
    public static final int mr_button_content_description=2131820976;
    public static final int mr_cast_button_connected=2131820977;
    public static final int mr_cast_button_connecting=2131820978;
    public static final int mr_cast_button_disconnected=2131820979;
    public static final int mr_chooser_searching=2131820980;
    public static final int mr_chooser_title=2131820981;
    public static final int mr_controller_album_art=2131820982;
    public static final int mr_controller_casting_screen=2131820983;
    public static final int mr_controller_close_description=2131820984;
    public static final int mr_controller_collapse_group=2131820985;
    public static final int mr_controller_disconnect=2131820986;
    public static final int mr_controller_expand_group=2131820987;
    public static final int mr_controller_no_info_available=2131820988;
    public static final int mr_controller_no_media_selected=2131820989;
    public static final int mr_controller_pause=2131820990;
    public static final int mr_controller_play=2131820991;
    public static final int mr_controller_stop=2131820992;
    public static final int mr_controller_stop_casting=2131820993;
    public static final int mr_controller_volume_slider=2131820994;
    public static final int mr_system_route_name=2131820995;
    public static final int mr_user_route_category_name=2131820996;
    public static final int my_sorting=2131820997;
    public static final int name=2131820998;
    public static final int new_episodes=2131820999;
    /**
     * Reaching the round value 2131821000 here comes only from the count of names so far,
     * 2131820544 + 456.
     */
    public static final int new_version=2131821000;
    public static final int new_word=2131821001;
    public static final int night_update_frequency=2131821002;
    public static final int night_update_frequency_title=2131821003;
    /**
     * no (2131821004), ok (2131821030) and yes (2131821275) lie far apart because each sits at its
     * own alphabetical place. For example, yes − no = 271, and ok − cancel = 2131821030 −
     * 2131820610 = 420.
     */
    public static final int no=2131821004;
    public static final int no_activity_found=2131821005;
    public static final int no_battery_optimization_action=2131821006;
    public static final int no_channels=2131821007;
    public static final int no_connection=2131821008;
    public static final int no_downloads=2131821009;
    public static final int no_flatrate=2131821010;
    public static final int no_formats=2131821011;
    public static final int no_google_play=2131821012;
    public static final int no_login=2131821013;
    public static final int no_methods=2131821014;
    public static final int no_network_connection=2131821015;
    public static final int no_prio_dl=2131821016;
    public static final int no_recordings=2131821017;
    public static final int no_search_results=2131821018;
    public static final int no_selected_channels=2131821019;
    public static final int no_thanks=2131821020;
    public static final int not_enough_points=2131821021;
    public static final int not_selected_stations=2131821022;
    public static final int not_set=2131821023;
    public static final int notification_update=2131821024;
    public static final int notifications=2131821025;
    public static final int notifications_readable=2131821026;
    public static final int notify_recording_complete=2131821027;
    public static final int notify_top_show=2131821028;
    public static final int now=2131821029;
    public static final int ok=2131821030;
    public static final int one_must=2131821031;
    /**
     * Ids follow spelling, not star count. five_star (2131820862) is the lowest of the six star
     * names and zero_star (2131821280) the highest. one_star + 1 = 2131821033, which is
     * only_downloads, not two_star.
     */
    public static final int one_star=2131821032;
    public static final int only_downloads=2131821033;
    public static final int only_verify=2131821034;
    public static final int oops_x=2131821035;
    public static final int otr_downtime=2131821036;
    public static final int otr_flix=2131821037;
    public static final int otr_login=2131821038;
    public static final int otr_login_readable=2131821039;
    public static final int out_folder_no=2131821040;
    public static final int output_exists=2131821041;
    public static final int output_path_empty=2131821042;
    public static final int output_x=2131821043;
    public static final int password=2131821044;
    public static final int password_toggle_content_description=2131821045;
    public static final int past=2131821046;
    public static final int path_password_eye=2131821047;
    public static final int path_password_eye_mask_strike_through=2131821048;
    public static final int path_password_eye_mask_visible=2131821049;
    public static final int path_password_strike_through=2131821050;
    public static final int paused=2131821051;
    public static final int payment_card=2131821052;
    public static final int payment_card_not_valid=2131821053;
    public static final int payment_complete=2131821054;
    public static final int payment_making=2131821055;
    public static final int payment_our_server=2131821056;
    public static final int payment_token=2131821057;
    public static final int payment_x=2131821058;
    public static final int performance=2131821059;
    public static final int placeholder=2131821060;
    public static final int play=2131821061;
    public static final int play_next_episode=2131821062;
    public static final int please_login=2131821063;
    public static final int points=2131821064;
    /**
     * The ten points_ ids interleave by number: points_N_title is points_N_description + 1, and
     * the next description is 2 higher. For example, points_3_description is 2131821069 and
     * points_3_title is 2131821070, while points_1_description starts at 2131821065.
     */
    public static final int points_1_description=2131821065;
    public static final int points_1_title=2131821066;
    public static final int points_2_description=2131821067;
    public static final int points_2_title=2131821068;
    public static final int points_3_description=2131821069;
    public static final int points_3_title=2131821070;
    public static final int points_4_description=2131821071;
    public static final int points_4_title=2131821072;
    public static final int points_5_description=2131821073;
    public static final int points_5_title=2131821074;
    public static final int popularity_sorting=2131821075;
    public static final int port=2131821076;
    public static final int portrait_orientation=2131821077;
    public static final int preferences=2131821078;
    /**
     * premium through premium_user take seven consecutive ids, 2131821079 to 2131821085.
     * purchase_gwp follows later, at 2131821103.
     */
    public static final int premium=2131821079;
    public static final int premium_download=2131821080;
    public static final int premium_error=2131821081;
    public static final int premium_more=2131821082;
    public static final int premium_not_user=2131821083;
    public static final int premium_set=2131821084;
    public static final int premium_user=2131821085;
    public static final int processing=2131821086;
    public static final int processing_login=2131821087;
    public static final int program_guide=2131821088;
    public static final int program_link=2131821089;
    public static final int programmed_shows=2131821090;
    /**
     * The nine progress_ ids run from 2131821091 to 2131821099. The seven progress_get_ names
     * among them sit together at 2131821092 to 2131821098.
     */
    public static final int progress_formats=2131821091;
    public static final int progress_get_epg=2131821092;
    public static final int progress_get_highlights=2131821093;
    public static final int progress_get_recordings=2131821094;
    public static final int progress_get_stations=2131821095;
    public static final int progress_get_tv_pilot=2131821096;
    public static final int progress_homeloading=2131821097;
    public static final int progress_search=2131821098;
    public static final int progress_set_recording=2131821099;
    public static final int project_id=2131821100;
    public static final int public_storage=2131821101;
    public static final int public_video_storage=2131821102;
    public static final int purchase_gwp=2131821103;
    public static final int pwd_empty=2131821104;
    public static final int queued=2131821105;
    public static final int queued_x=2131821106;
    public static final int quit=2131821107;
    public static final int rare_sf_error=2131821108;
    public static final int rate=2131821109;
    public static final int rate_us=2131821110;
    public static final int rating=2131821111;
    public static final int reactivate=2131821112;
    public static final int record_link=2131821113;
    public static final int recorded_shows=2131821114;
    /**
     * The nine recording_ names take 2131821115 to 2131821123. recordings and its two _poll_max_
     * entries follow at 2131821124 to 2131821126, because 's' sorts after '_'.
     */
    public static final int recording_bad=2131821115;
    public static final int recording_cancel=2131821116;
    public static final int recording_deleted=2131821117;
    public static final int recording_double=2131821118;
    public static final int recording_failed=2131821119;
    public static final int recording_not_ready=2131821120;
    public static final int recording_ok=2131821121;
    public static final int recording_ready=2131821122;
    public static final int recording_started=2131821123;
    public static final int recordings=2131821124;
    public static final int recordings_poll_max_summary=2131821125;
    public static final int recordings_poll_max_title=2131821126;
    public static final int register=2131821127;
    public static final int remind_me_later=2131821128;
    public static final int remove_ftp=2131821129;
    public static final int removing_recording=2131821130;
    public static final int request_choose=2131821131;
    public static final int request_title=2131821132;
    /**
     * s1 to s7 hold seven consecutive ids, 2131821133 to 2131821139, at offsets 589 to 595, so s1
     * + (k − 1) gives sk for k from 1 to 7; for example, s1 + 6 = 2131821139 = s7. Digits sort
     * below letters, so save_login follows at 2131821140.
     */
    public static final int s1=2131821133;
    public static final int s2=2131821134;
    public static final int s3=2131821135;
    public static final int s4=2131821136;
    public static final int s5=2131821137;
    public static final int s6=2131821138;
    public static final int s7=2131821139;
    public static final int save_login=2131821140;
    public static final int screen_type=2131821141;
    public static final int search=2131821142;
    public static final int search_future=2131821143;
    public static final int search_menu_title=2131821144;
    public static final int search_past=2131821145;
    public static final int search_results=2131821146;
    public static final int searching_dlna=2131821147;
    public static final int season=2131821148;
    public static final int season_x=2131821149;
    public static final int selected_stations=2131821150;
    public static final int selected_x_recordings=2131821151;
    public static final int send_homeload=2131821152;
    public static final int send_to_download_manager=2131821153;
    public static final int send_to_download_manager_short=2131821154;
    public static final int send_to_ftp=2131821155;
    public static final int sending_ftp=2131821156;
    /**
     * The eleven ser_ names run from 2131821157 to 2131821167, at offset 613 from the first id.
     */
    public static final int ser_connection=2131821157;
    public static final int ser_correct_date=2131821158;
    public static final int ser_default=2131821159;
    public static final int ser_email_pwd=2131821160;
    public static final int ser_file_corrupt=2131821161;
    public static final int ser_file_notreg=2131821162;
    public static final int ser_max_attempts=2131821163;
    public static final int ser_no_connection=2131821164;
    public static final int ser_not_entitled=2131821165;
    public static final int ser_try_later=2131821166;
    public static final int ser_unknown_error=2131821167;
    public static final int set_alarm=2131821168;
    public static final int settings_correct=2131821169;
    public static final int settings_incorrect=2131821170;
    public static final int settings_preserved=2131821171;
    public static final int sf=2131821172;
    public static final int share_app=2131821173;
    public static final int share_show=2131821174;
    public static final int share_show_future=2131821175;
    public static final int shipped_ffmpeg_version=2131821176;
    public static final int show_all_formats=2131821177;
    public static final int show_deleted=2131821178;
    public static final int show_epg=2131821179;
    public static final int show_is_current=2131821180;
    public static final int show_starting=2131821181;
    public static final int show_starting_notification=2131821182;
    public static final int show_starting_tone=2131821183;
    public static final int show_starting_tts=2131821184;
    public static final int shown=2131821185;
    public static final int shown_files=2131821186;
    public static final int signup=2131821187;
    public static final int signup_later=2131821188;
    public static final int socket_timeout=2131821189;
    public static final int sort=2131821190;
    public static final int sort_by=2131821191;
    public static final int spb_default_speed=2131821192;
    public static final int stations=2131821193;
    public static final int status_bar_notification_info_overflow=2131821194;
    public static final int status_x=2131821195;
    public static final int streaming=2131821196;
    public static final int streaming_not_ready=2131821197;
    public static final int streaming_ready=2131821198;
    public static final int support=2131821199;
    public static final int support_us=2131821200;
    public static final int testtest=2131821201;
    public static final int text_caps=2131821202;
    public static final int text_caps_more=2131821203;
    public static final int textsize=2131821204;
    /**
     * three_star (2131821205) lies below two_star (2131821225) but above one_star, so comparing
     * star ids numerically does not rank them by the number in their names.
     */
    public static final int three_star=2131821205;
    public static final int timeout_error=2131821206;
    public static final int timezone_warning=2131821207;
    public static final int timezone_warning_more=2131821208;
    public static final int title_activity_advanced_search=2131821209;
    public static final int toggle_favourite=2131821210;
    public static final int toggle_record=2131821211;
    public static final int top_show=2131821212;
    public static final int total_progress=2131821213;
    public static final int touch_to_auto_play=2131821214;
    public static final int trying_again=2131821215;
    /**
     * tv_pilot through tv_pilot_title span nine ids, 2131821216 to 2131821224. The five
     * tv_pilot_content_ names (content, genre, station, time, title) sit at 2131821218 to
     * 2131821222, just after tv_pilot_content.
     */
    public static final int tv_pilot=2131821216;
    public static final int tv_pilot_content=2131821217;
    public static final int tv_pilot_content_content=2131821218;
    public static final int tv_pilot_content_genre=2131821219;
    public static final int tv_pilot_content_station=2131821220;
    public static final int tv_pilot_content_time=2131821221;
    public static final int tv_pilot_content_title=2131821222;
    public static final int tv_pilot_download_not_ready=2131821223;
    public static final int tv_pilot_title=2131821224;
    public static final int two_star=2131821225;
    public static final int u_left_arrow=2131821226;
    public static final int u_middot=2131821227;
    public static final int u_right_arrow=2131821228;
    /**
     * undo, undo_delete and undo_full are consecutive at 2131821229 to 2131821231. unknown and its
     * two longer forms follow directly.
     */
    public static final int undo=2131821229;
    public static final int undo_delete=2131821230;
    public static final int undo_full=2131821231;
    public static final int unknown=2131821232;
    public static final int unknown_error=2131821233;
    public static final int unknown_file=2131821234;
    public static final int upcoming=2131821235;
    public static final int updating_epg=2131821236;
    public static final int upgrade=2131821237;
    public static final int user_login_failure=2131821238;
    public static final int user_login_locked=2131821239;
    public static final int user_login_not_active=2131821240;
    public static final int user_login_success=2131821241;
    public static final int username=2131821242;
    public static final int verify=2131821243;
    public static final int verify_first=2131821244;
    public static final int verify_more=2131821245;
    public static final int version_notify_once=2131821246;
    public static final int vertical_single_epg=2131821247;
    public static final int vertical_single_epg_more=2131821248;
    public static final int wait_connecting=2131821249;
    public static final int wait_decoding=2131821250;
    public static final int wait_verifying=2131821251;
    public static final int wakelock=2131821252;
    public static final int wakelock_more=2131821253;
    public static final int warning=2131821254;
    public static final int watch=2131821255;
    public static final int watch_now=2131821256;
    public static final int welcome_channel_list=2131821257;
    public static final int willbe_overwritten=2131821258;
    public static final int wishlist=2131821259;
    public static final int wishlist_summary=2131821260;
    public static final int wontbe_overwritten=2131821261;
    /**
     * Twelve names beginning x_ fill 2131821262 to 2131821273. year follows at 2131821274 because
     * 'x' sorts before 'y'.
     */
    public static final int x_decoded=2131821262;
    public static final int x_downloads_are_ready=2131821263;
    public static final int x_episodes=2131821264;
    public static final int x_points=2131821265;
    public static final int x_recording_ready=2131821266;
    public static final int x_recovered=2131821267;
    public static final int x_seasons=2131821268;
    public static final int x_selected=2131821269;
    public static final int x_show_starting=2131821270;
    public static final int x_url_y_cent=2131821271;
    public static final int x_verified=2131821272;
    public static final int x_will_begin_at_y_on_z=2131821273;
    public static final int year=2131821274;
    public static final int yes=2131821275;
    public static final int you_are_connected=2131821276;
    public static final int you_are_connected_good=2131821277;
    public static final int your_otr_settings=2131821278;
    public static final int zero_2dp=2131821279;
    /**
     * Last and highest id, at offset 736, which confirms 737 names in all. Any value from
     * 2131820544 to 2131821280 therefore belongs to exactly one name here. The values stay below
     * the int maximum of 2147483647 with 15662367 to spare, so adding to this sequence will not
     * overflow for a long time.
     */
    public static final int zero_star=2131821280;
}
}
