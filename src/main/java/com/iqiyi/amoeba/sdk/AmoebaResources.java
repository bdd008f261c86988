/*
 * Collects integer identifiers as public static final int fields in two nested holders, one named
 * for drawables and one for strings, so other code can refer to each number by a symbolic name
 * instead of a raw literal. Neither holder has methods or mutable state, and callers only read
 * fields. Most fields take their value from a literal in the declaration, which makes them
 * compile-time constants copied into calling code. A few are blank finals filled in by a static
 * initializer, so reading them goes through the holder at run time and triggers its
 * initialization. Within each holder the values rise strictly in declaration order, and the two
 * holders' ranges do not overlap.
 */
package com.iqiyi.amoeba.sdk;

/**
 * Declares no fields or methods of its own and only namespaces the two nested holders, so
 * references take the form AmoebaResources.DrawableResources.name or
 * AmoebaResources.StringResources.name. Being final, it cannot be subclassed.
 */
public final class AmoebaResources {

    /**
     * Holds 237 int constants, from 2131230727 up to 2131231078, with each value larger than the
     * one declared before it, so no two names here share a number. A new entry should go where its
     * value keeps that ascending order. Its value must not repeat one already in this holder or
     * fall inside the StringResources range, because two names with the same int could not be told
     * apart by any code that receives only the number.
     */
    public final static class DrawableResources {

        /**
         * Lowest value in this holder. Each literal-initialized field is a constant variable under
         * Java's rules, so a class compiled against it embeds 2131230727 directly. Changing the
         * number here does not reach such callers until they are recompiled as well.
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 2131230727;

        public static final int abc_action_bar_item_background_material = 2131230728;

        public static final int abc_btn_borderless_material = 2131230729;

        public static final int abc_btn_check_material = 2131230730;

        public static final int abc_btn_check_to_on_mtrl_000 = 2131230731;

        public static final int abc_btn_check_to_on_mtrl_015 = 2131230732;

        public static final int abc_btn_colored_material = 2131230733;

        public static final int abc_btn_default_mtrl_shape = 2131230734;

        public static final int abc_btn_radio_material = 2131230735;

        public static final int abc_btn_radio_to_on_mtrl_000 = 2131230736;

        public static final int abc_btn_radio_to_on_mtrl_015 = 2131230737;

        /**
         * Many neighbouring entries sit on adjacent values; here 2131230738 and the next entry's
         * 2131230739 differ by exactly one. Adjacency only holds within runs, so a value cannot be
         * computed from a neighbour's value plus an offset.
         */
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230738;

        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230739;

        public static final int abc_cab_background_internal_bg = 2131230740;

        public static final int abc_cab_background_top_material = 2131230741;

        public static final int abc_cab_background_top_mtrl_alpha = 2131230742;

        public static final int abc_control_background_material = 2131230743;

        public static final int abc_dialog_material_background = 2131230744;

        public static final int abc_edit_text_material = 2131230745;

        public static final int abc_ic_ab_back_material = 2131230746;

        public static final int abc_ic_arrow_drop_right_black_24dp = 2131230747;

        public static final int abc_ic_clear_material = 2131230748;

        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230749;

        public static final int abc_ic_go_search_api_material = 2131230750;

        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230751;

        public static final int abc_ic_menu_cut_mtrl_alpha = 2131230752;

        public static final int abc_ic_menu_overflow_material = 2131230753;

        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230754;

        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230755;

        public static final int abc_ic_menu_share_mtrl_alpha = 2131230756;

        public static final int abc_ic_search_api_material = 2131230757;

        public static final int abc_ic_star_black_16dp = 2131230758;

        public static final int abc_ic_star_black_36dp = 2131230759;

        public static final int abc_ic_star_black_48dp = 2131230760;

        public static final int abc_ic_star_half_black_16dp = 2131230761;

        public static final int abc_ic_star_half_black_36dp = 2131230762;

        public static final int abc_ic_star_half_black_48dp = 2131230763;

        public static final int abc_ic_voice_search_api_material = 2131230764;

        public static final int abc_item_background_holo_dark = 2131230765;

        public static final int abc_item_background_holo_light = 2131230766;

        public static final int abc_list_divider_material = 2131230767;

        public static final int abc_list_divider_mtrl_alpha = 2131230768;

        public static final int abc_list_focused_holo = 2131230769;

        public static final int abc_list_longpressed_holo = 2131230770;

        public static final int abc_list_pressed_holo_dark = 2131230771;

        public static final int abc_list_pressed_holo_light = 2131230772;

        public static final int abc_list_selector_background_transition_holo_dark = 2131230773;

        public static final int abc_list_selector_background_transition_holo_light = 2131230774;

        public static final int abc_list_selector_disabled_holo_dark = 2131230775;

        public static final int abc_list_selector_disabled_holo_light = 2131230776;

        public static final int abc_list_selector_holo_dark = 2131230777;

        public static final int abc_list_selector_holo_light = 2131230778;

        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230779;

        public static final int abc_popup_background_mtrl_mult = 2131230780;

        public static final int abc_ratingbar_indicator_material = 2131230781;

        public static final int abc_ratingbar_material = 2131230782;

        public static final int abc_ratingbar_small_material = 2131230783;

        public static final int abc_scrubber_control_off_mtrl_alpha = 2131230784;

        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230785;

        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230786;

        public static final int abc_scrubber_primary_mtrl_alpha = 2131230787;

        public static final int abc_scrubber_track_mtrl_alpha = 2131230788;

        public static final int abc_seekbar_thumb_material = 2131230789;

        public static final int abc_seekbar_tick_mark_material = 2131230790;

        public static final int abc_seekbar_track_material = 2131230791;

        public static final int abc_spinner_mtrl_am_alpha = 2131230792;

        public static final int abc_spinner_textfield_background_material = 2131230793;

        public static final int abc_switch_thumb_material = 2131230794;

        public static final int abc_switch_track_mtrl_alpha = 2131230795;

        public static final int abc_tab_indicator_material = 2131230796;

        public static final int abc_tab_indicator_mtrl_alpha = 2131230797;

        public static final int abc_text_cursor_material = 2131230798;

        public static final int abc_text_select_handle_left_mtrl_dark = 2131230799;

        public static final int abc_text_select_handle_left_mtrl_light = 2131230800;

        public static final int abc_text_select_handle_middle_mtrl_dark = 2131230801;

        public static final int abc_text_select_handle_middle_mtrl_light = 2131230802;

        public static final int abc_text_select_handle_right_mtrl_dark = 2131230803;

        public static final int abc_text_select_handle_right_mtrl_light = 2131230804;

        public static final int abc_textfield_activated_mtrl_alpha = 2131230805;

        public static final int abc_textfield_default_mtrl_alpha = 2131230806;

        public static final int abc_textfield_search_activated_mtrl_alpha = 2131230807;

        public static final int abc_textfield_search_default_mtrl_alpha = 2131230808;

        public static final int abc_textfield_search_material = 2131230809;

        public static final int abc_vector_test = 2131230810;

        /**
         * The sequence jumps from abc_vector_test at 2131230810 to 2131230823, leaving twelve
         * integers (2131230811 through 2131230822) with no name here. Gaps like this recur
         * throughout the holder, so an entry's position in the list does not predict its value.
         */
        public static final int back_popupwindow_back = 2131230823;

        public static final int back_popupwindow_bg = 2131230824;

        public static final int back_popupwindow_close = 2131230825;

        public static final int back_popupwindow_guide_bg = 2131230826;

        public static final int back_popupwindow_slideback = 2131230827;

        public static final int background_tab = 2131230828;

        public static final int bg_btnclick = 2131230829;

        public static final int bg_film_btn_green = 2131230830;

        public static final int bg_follow_tab_selected = 2131230831;

        public static final int bg_follow_tab_sub_1 = 2131230832;

        public static final int bg_follow_tab_sub_2 = 2131230833;

        public static final int bg_tickets_green = 2131230834;

        /**
         * Starts at 2131230836, one past the skipped 2131230835 after bg_tickets_green's
         * 2131230834. As with every entry, lookups must use the named field and not arithmetic
         * from a neighbour.
         */
        public static final int bottom_login_popup_bg_for_left_btn = 2131230836;

        public static final int bottom_login_popup_bg_for_right_btn = 2131230837;

        public static final int bottom_login_popup_bg_for_single_btn = 2131230838;

        public static final int bottom_login_tips_bg_shadow = 2131230839;

        public static final int bubble_toast_background = 2131230842;

        public static final int bubble_triangle = 2131230843;

        public static final int camera_album_bg = 2131230848;

        public static final int camera_capture = 2131230849;

        public static final int camera_capture_album = 2131230850;

        public static final int camera_capture_bg = 2131230851;

        public static final int camera_confirm = 2131230852;

        public static final int check_bottom_btn_green = 2131230855;

        public static final int check_bottom_btn_white = 2131230856;

        public static final int check_left_btn = 2131230857;

        public static final int check_middle_btn = 2131230858;

        public static final int check_right_btn = 2131230859;

        public static final int check_right_btn_rect = 2131230860;

        public static final int check_single_btn = 2131230861;

        public static final int checkbox_normal = 2131230862;

        public static final int checkbox_selected = 2131230863;

        public static final int child_close = 2131230864;

        public static final int clear_cache_icon = 2131230865;

        public static final int common_section_divider = 2131230866;

        public static final int common_toast_background = 2131230867;

        public static final int custom_bottom_btn_selected_bg = 2131230868;

        public static final int custom_bottom_btn_selector = 2131230869;

        public static final int custom_bottom_btn_unselected_bg = 2131230870;

        /**
         * Follows custom_bottom_btn_unselected_bg's 2131230870 after skipping three values. The
         * entries from here through default_toast_bg then occupy the nine consecutive slots
         * 2131230874 to 2131230882.
         */
        public static final int custom_dialog_bg = 2131230874;

        public static final int custom_dialog_left_btn_select = 2131230875;

        public static final int custom_dialog_middle_btn_green_select = 2131230876;

        public static final int custom_dialog_middle_btn_select = 2131230877;

        public static final int custom_dialog_right_btn_select = 2131230878;

        public static final int custom_dialog_right_btn_select_rect = 2131230879;

        public static final int customcheck = 2131230880;

        public static final int default_refresh_bg = 2131230881;

        public static final int default_toast_bg = 2131230882;

        /**
         * Skips six values after 2131230882. The next two entries skip six more (to 2131230896)
         * and then thirteen (to 2131230910) before the ic_ entries resume consecutive numbering.
         */
        public static final int dialog_bg_top_round_corner = 2131230889;

        public static final int filter_text_background_round = 2131230896;

        public static final int ic_launcher_background = 2131230910;

        public static final int ic_launcher_foreground = 2131230911;

        /**
         * Declared without an initializer, so it is a blank final that the static block at the end
         * of this holder must assign exactly once; the compiler rejects the class if that
         * assignment is removed or repeated. Unlike its literal-initialized neighbours it is not a
         * constant expression. It cannot serve as a switch case label or an annotation element
         * value, and each read fetches it from this class at run time.
         */
        public static final int ic_logo;

        /**
         * Value 2131230924 sits twelve above ic_logo's 2131230912, leaving the eleven integers
         * 2131230913 through 2131230923 without a name in this holder.
         */
        public static final int left_btn = 2131230924;

        public static final int loading = 2131230925;

        public static final int loading_toast_bg = 2131230926;

        public static final int middle_btn = 2131230927;

        /**
         * Begins a run of 31 consecutive values, 2131230933 through 2131230963, that continues
         * unbroken across the notification_, notify_ and phone_ prefixed entries down to
         * phone_viewhistory_shadow_bg.
         */
        public static final int notification_action_background = 2131230933;

        public static final int notification_bg = 2131230934;

        public static final int notification_bg_low = 2131230935;

        public static final int notification_bg_low_normal = 2131230936;

        public static final int notification_bg_low_pressed = 2131230937;

        public static final int notification_bg_normal = 2131230938;

        public static final int notification_bg_normal_pressed = 2131230939;

        public static final int notification_icon_background = 2131230940;

        public static final int notification_template_icon_bg = 2131230941;

        public static final int notification_template_icon_low_bg = 2131230942;

        public static final int notification_tile_bg = 2131230943;

        public static final int notify_panel_notification_icon_bg = 2131230944;

        public static final int phone_account_back_small = 2131230945;

        public static final int phone_account_back_small_bg = 2131230946;

        public static final int phone_account_back_small_selected = 2131230947;

        public static final int phone_activity_webview_more_menu_contact_service = 2131230948;

        public static final int phone_activity_webview_more_menu_modify_info = 2131230949;

        public static final int phone_activity_webview_more_menu_record = 2131230950;

        public static final int phone_common_reddot_ball = 2131230951;

        public static final int phone_common_video_player_black_bg = 2131230952;

        public static final int phone_common_vip_toast = 2131230953;

        public static final int phone_dialog_tips_loading_img = 2131230954;

        public static final int phone_empty_data_img = 2131230955;

        public static final int phone_my_inc_arrow = 2131230956;

        public static final int phone_mymain_msg_new = 2131230957;

        public static final int phone_search_scanning_bg = 2131230958;

        public static final int phone_title_bar_back_normal = 2131230959;

        public static final int phone_title_bar_back_pressed = 2131230960;

        public static final int phone_toast_loading = 2131230961;

        public static final int phone_toast_progress_img = 2131230962;

        public static final int phone_viewhistory_shadow_bg = 2131230963;

        /**
         * 2131230965 follows 2131230963, so exactly one value (2131230964) is skipped. The next
         * entry then jumps to 2131230972.
         */
        public static final int player_land_setting_guide_bg = 2131230965;

        public static final int pop_arrow_down = 2131230972;

        public static final int pop_arrow_down_left = 2131230973;

        public static final int pop_arrow_up = 2131230974;

        public static final int pop_arrow_up_left = 2131230975;

        public static final int qiyi_vip_download_add_tips_bg = 2131230981;

        /**
         * Three consecutive values, 2131230983 to 2131230985, assigned in the same order as the
         * numeric suffixes in these three names.
         */
        public static final int reddot_num_1 = 2131230983;

        public static final int reddot_num_2 = 2131230984;

        public static final int reddot_num_3 = 2131230985;

        public static final int right_btn = 2131230988;

        public static final int right_btn_rect = 2131230989;

        public static final int round_rect_gray = 2131230992;

        public static final int round_rect_gray_f0f0f0 = 2131230993;

        public static final int round_rect_gray_fill = 2131230994;

        public static final int round_rect_green = 2131230995;

        public static final int round_rect_green_fill = 2131230996;

        public static final int scan_help_button_clicked = 2131230999;

        public static final int scan_help_button_normal = 2131231000;

        public static final int search_bar_ico_voice = 2131231001;

        public static final int search_error = 2131231002;

        public static final int segment_edit_title_tips = 2131231006;

        public static final int segment_edit_title_tips_t = 2131231007;

        /**
         * Jumps from segment_edit_title_tips_t at 2131231007 to 2131231019, leaving eleven values
         * unnamed.
         */
        public static final int shadow_file_tab_bottom = 2131231019;

        public static final int shape_dislike_pop_bg = 2131231022;

        public static final int shape_dislike_pop_down_bg = 2131231023;

        public static final int shape_dislike_pop_middle_bg = 2131231024;

        public static final int shape_tickets_green_normal = 2131231028;

        public static final int shape_tickets_green_press = 2131231029;

        public static final int share_common = 2131231031;

        public static final int share_icon_not_pressed = 2131231032;

        public static final int share_icon_pressed = 2131231033;

        public static final int single_btn = 2131231034;

        public static final int single_btn_select = 2131231035;

        public static final int small_loading_toast_bg = 2131231036;

        public static final int tips_dialog_bg = 2131231037;

        public static final int title_bar_back_bg_dark = 2131231038;

        public static final int title_bar_back_bg_light = 2131231039;

        public static final int title_bar_back_icon_pressed_dark = 2131231040;

        public static final int title_bar_back_new = 2131231041;

        public static final int title_bar_search = 2131231042;

        public static final int title_ico_bg = 2131231043;

        public static final int toast_fail = 2131231045;

        public static final int toast_loading = 2131231046;

        public static final int toast_success = 2131231047;

        public static final int tooltip_frame_dark = 2131231048;

        public static final int tooltip_frame_light = 2131231049;

        public static final int topbar_ico_paopao = 2131231050;

        public static final int video_empty = 2131231053;

        /**
         * Starts the final run. After the jump from video_empty at 2131231053, which skips eight
         * values, every entry from 2131231062 through 2131231078 is consecutive.
         */
        public static final int webview_close = 2131231062;

        public static final int webview_dialog_bg = 2131231063;

        public static final int webview_dialog_negative_btn = 2131231064;

        public static final int webview_dialog_negative_btn_normal = 2131231065;

        public static final int webview_dialog_negative_btn_pressed = 2131231066;

        public static final int webview_dialog_positive_btn = 2131231067;

        public static final int webview_dialog_positive_btn_normal = 2131231068;

        public static final int webview_dialog_positive_btn_pressed = 2131231069;

        public static final int webview_immersion = 2131231070;

        public static final int webview_menu_item_share = 2131231071;

        public static final int webview_menu_text_color = 2131231072;

        public static final int webview_more_operation = 2131231073;

        public static final int webview_more_operation_menu_bg = 2131231074;

        public static final int webview_progress_drawable = 2131231075;

        public static final int webview_share = 2131231076;

        public static final int webview_share_drawable = 2131231077;

        /**
         * Highest drawable value, 2131231078. Entries added to this holder must stay below the
         * StringResources minimum of 2131755008 so the two holders keep disjoint values.
         */
        public static final int webview_title_bar_back = 2131231078;

        static {
            // Gives ic_logo 2131230912, which lands directly after ic_launcher_foreground
            // (2131230911) and before left_btn (2131230924). The ascending order of values holds
            // even though the assignment sits here and not at the declaration. This block runs
            // once, when DrawableResources is initialized. Reading one of the literal-initialized
            // constants from another class does not start that initialization, but reading ic_logo
            // does.
            ic_logo = 2131230912;
        }
    }

    /**
     * Holds 132 int constants from 2131755008 to 2131755328, again strictly rising down the list
     * and entirely above the drawable range, whose top is 2131231078. Eight of them are blank
     * finals set in the static block at the end of this holder, and the rest are
     * literal-initialized constants.
     */
    public final static class StringResources {

        /**
         * Lowest string value. Like the literal drawables, callers compiled against it carry
         * 2131755008 inline rather than reading this field.
         */
        public static final int abc_action_bar_home_description = 2131755008;

        public static final int abc_action_bar_up_description = 2131755009;

        public static final int abc_action_menu_overflow_description = 2131755010;

        public static final int abc_action_mode_done = 2131755011;

        public static final int abc_activity_chooser_view_see_all = 2131755012;

        public static final int abc_activitychooserview_choose_application = 2131755013;

        public static final int abc_capital_off = 2131755014;

        public static final int abc_capital_on = 2131755015;

        public static final int abc_font_family_body_1_material = 2131755016;

        public static final int abc_font_family_body_2_material = 2131755017;

        public static final int abc_font_family_button_material = 2131755018;

        public static final int abc_font_family_caption_material = 2131755019;

        public static final int abc_font_family_display_1_material = 2131755020;

        public static final int abc_font_family_display_2_material = 2131755021;

        public static final int abc_font_family_display_3_material = 2131755022;

        public static final int abc_font_family_display_4_material = 2131755023;

        public static final int abc_font_family_headline_material = 2131755024;

        public static final int abc_font_family_menu_material = 2131755025;

        public static final int abc_font_family_subhead_material = 2131755026;

        public static final int abc_font_family_title_material = 2131755027;

        public static final int abc_menu_alt_shortcut_label = 2131755028;

        public static final int abc_menu_ctrl_shortcut_label = 2131755029;

        public static final int abc_menu_delete_shortcut_label = 2131755030;

        public static final int abc_menu_enter_shortcut_label = 2131755031;

        public static final int abc_menu_function_shortcut_label = 2131755032;

        public static final int abc_menu_meta_shortcut_label = 2131755033;

        public static final int abc_menu_shift_shortcut_label = 2131755034;

        public static final int abc_menu_space_shortcut_label = 2131755035;

        public static final int abc_menu_sym_shortcut_label = 2131755036;

        public static final int abc_prepend_shortcut_label = 2131755037;

        public static final int abc_search_hint = 2131755038;

        public static final int abc_searchview_description_clear = 2131755039;

        public static final int abc_searchview_description_query = 2131755040;

        public static final int abc_searchview_description_search = 2131755041;

        public static final int abc_searchview_description_submit = 2131755042;

        public static final int abc_searchview_description_voice = 2131755043;

        public static final int abc_shareactionprovider_share_with = 2131755044;

        public static final int abc_shareactionprovider_share_with_application = 2131755045;

        public static final int abc_toolbar_collapse_description = 2131755046;

        /**
         * Comes four values past abc_toolbar_collapse_description's 2131755046, so 2131755047
         * through 2131755050 have no name here.
         */
        public static final int alert_cancel = 2131755051;

        public static final int alert_open = 2131755056;

        public static final int app_name = 2131755062;

        public static final int backpop_layer_slideclose_tips = 2131755067;

        public static final int bottom_tips_change_login_type = 2131755069;

        public static final int bottom_tips_my_phone = 2131755070;

        public static final int bottom_tips_quickly_login_by_fingerprint = 2131755071;

        public static final int bottom_tips_quickly_login_by_phone = 2131755072;

        public static final int bottom_tips_quickly_login_by_qq = 2131755073;

        public static final int bottom_tips_quickly_login_by_weixin = 2131755074;

        public static final int camera_album_txt = 2131755078;

        public static final int cancel = 2131755079;

        public static final int cancel_dialog = 2131755080;

        public static final int card_subscribe_done = 2131755081;

        public static final int common_app_name = 2131755085;

        public static final int confirm = 2131755086;

        public static final int confirm_ok = 2131755087;

        /**
         * After confirm_ok at 2131755087 the values jump to 2131755109, leaving 21 unused numbers.
         * Further jumps follow at 2131755124, 2131755134 and 2131755141.
         */
        public static final int empty_login = 2131755109;

        public static final int empty_nothing = 2131755110;

        public static final int file_download = 2131755124;

        public static final int file_too_large = 2131755134;

        public static final int head_text = 2131755141;

        public static final int load_plugin_failed = 2131755154;

        public static final int loading_plugin = 2131755155;

        public static final int loading_tint = 2131755156;

        public static final int message = 2131755157;

        public static final int not_support_type = 2131755167;

        /**
         * First of eight blank finals, running through notify_transmit_waiting, none of which has
         * an initializer here. Each must be assigned exactly once in the static block below, or
         * compilation fails. Because they are not constant variables, code using them reads the
         * field when it runs, so their values cannot appear as switch case labels. The first such
         * read from another class initializes StringResources.
         */
        public static final int notify_channel_name_high;

        public static final int notify_channel_name_low;

        public static final int notify_new_file;

        public static final int notify_title;

        public static final int notify_transmit_fail;

        public static final int notify_transmit_going;

        public static final int notify_transmit_success;

        public static final int notify_transmit_waiting;

        /**
         * Resumes the literal-initialized entries at 2131755177. This leaves 2131755176 unnamed,
         * just past the 2131755175 that the static block gives notify_transmit_waiting.
         */
        public static final int other_login_way = 2131755177;

        public static final int permission_assist = 2131755185;

        public static final int permission_assist_title = 2131755186;

        /**
         * Starts a consecutive run, 2131755188 through 2131755202, covering the permission_ and
         * phone_ entries. After it, 2131755203 is skipped before pick_file at 2131755204.
         */
        public static final int permission_location = 2131755188;

        public static final int permission_location_title = 2131755189;

        public static final int permission_not_grannted_storage = 2131755190;

        public static final int permission_request = 2131755191;

        public static final int permission_setting = 2131755192;

        public static final int permission_setting_fail = 2131755193;

        public static final int phone_bottom_delete_text_no_num = 2131755194;

        public static final int phone_bottom_delete_text_num = 2131755195;

        public static final int phone_bottom_select_all_text = 2131755196;

        public static final int phone_bottom_unselect_all_text = 2131755197;

        public static final int phone_category_fail = 2131755198;

        public static final int phone_loading_data_fail = 2131755199;

        public static final int phone_loading_data_not_network = 2131755200;

        public static final int phone_loading_data_waiting = 2131755201;

        public static final int phone_my_record_login = 2131755202;

        public static final int pick_file = 2131755204;

        public static final int player_download_vip_add_video_success = 2131755206;

        /**
         * Begins a block of eight consecutive values, 2131755208 through 2131755215. Seven names
         * spell the prefix pull_to_refresh and the last one pulltorefresh, so a search by prefix
         * needs both spellings to find the whole block.
         */
        public static final int pull_to_refresh_complete_label = 2131755208;

        public static final int pull_to_refresh_fail_label = 2131755209;

        public static final int pull_to_refresh_from_bottom_pull_label = 2131755210;

        public static final int pull_to_refresh_from_bottom_release_label = 2131755211;

        public static final int pull_to_refresh_pull_label = 2131755212;

        public static final int pull_to_refresh_refreshing_label = 2131755213;

        public static final int pull_to_refresh_release_label = 2131755214;

        public static final int pulltorefresh_fail_network_down = 2131755215;

        public static final int qi_yi_please_try_again = 2131755216;

        public static final int quickly_login_by_fingerprint = 2131755217;

        public static final int quickly_login_by_phone = 2131755218;

        public static final int save_img = 2131755230;

        public static final int save_img_2_album = 2131755231;

        public static final int search_menu_title = 2131755232;

        public static final int security_warning = 2131755233;

        /**
         * share_img at 2131755258 follows security_warning at 2131755233, skipping 24 values.
         */
        public static final int share_img = 2131755258;

        public static final int ssl_continue = 2131755272;

        public static final int ssl_warnings_header = 2131755273;

        public static final int start_app_failed = 2131755274;

        public static final int status_bar_notification_info_overflow = 2131755275;

        public static final int subscirbe_txt_toast = 2131755286;

        public static final int subscribe_tips = 2131755287;

        public static final int subscribe_txt_done = 2131755288;

        public static final int subscribe_txt_normal = 2131755289;

        public static final int text_file = 2131755291;

        public static final int text_files = 2131755292;

        public static final int text_hour = 2131755294;

        public static final int text_min = 2131755295;

        public static final int text_sec = 2131755298;

        public static final int text_time_format = 2131755301;

        public static final int tips_loading_data_waiting = 2131755307;

        public static final int title = 2131755308;

        public static final int under_recovery = 2131755323;

        public static final int use_some_login_way = 2131755324;

        public static final int video_empty_tips = 2131755325;

        public static final int wb_back = 2131755326;

        public static final int wb_close = 2131755327;

        /**
         * Highest value in either holder, 2131755328. It closes a consecutive run that starts at
         * under_recovery (2131755323).
         */
        public static final int wb_share = 2131755328;

        static {
            // Assigns the eight blank finals 2131755168 through 2131755175 in declaration order.
            // Together they fill the consecutive slots from just above not_support_type
            // (2131755167), and other_login_way resumes at 2131755177. The block runs once during
            // initialization of StringResources, which finishes before a reader in another class
            // gets a field's value, so such a reader sees the assigned number and not the default
            // zero.
            notify_channel_name_high = 2131755168;
            notify_channel_name_low = 2131755169;
            notify_new_file = 2131755170;
            notify_title = 2131755171;
            notify_transmit_fail = 2131755172;
            notify_transmit_going = 2131755173;
            notify_transmit_success = 2131755174;
            // Last assignment in this block. A new blank final in this holder needs its own line
            // here, and deleting any line leaves its field unassigned, which the compiler reports
            // as an error.
            notify_transmit_waiting = 2131755175;
        }
    }
}
