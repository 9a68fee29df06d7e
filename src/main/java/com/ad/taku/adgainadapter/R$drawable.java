/*
 * Holds integer IDs for drawable resources as public static fields that are not final. The values
 * share the high bits 0x7f08 and fall into three blocks. The first two blocks are gap-free. The
 * third has several holes where values are skipped. Many names in the third block mirror names in
 * the second under another prefix, but each field carries its own value. The distance between
 * twins also varies, because extra names are interleaved in the third block. The class keeps no
 * other state and only groups these numbers.
 */
package com.ad.taku.adgainadapter;

/**
 * As the fields are not final, each read returns the field's current value. They are not
 * compile-time constants and cannot be used as switch case labels.
 */
public final class R$drawable {
    /**
     * The first block runs from 0x7f08007c to 0x7f0800a4 without a gap, which gives 0xa4 - 0x7c +
     * 1 = 41 fields.
     */
    public static int milavex_breath_arc_e = 0x7f08007c;
    public static int milavex_breath_arc_s = 0x7f08007d;
    public static int milavex_download_file_progress = 0x7f08007e;
    public static int milavex_hand_common = 0x7f08007f;
    public static int milavex_ic_double_arrow = 0x7f080080;
    public static int milavex_image_ad_close = 0x7f080081;
    public static int milavex_image_ad_logo = 0x7f080082;
    public static int milavex_image_ad_sound_off = 0x7f080083;
    public static int milavex_image_ad_sound_on = 0x7f080084;
    public static int milavex_image_shake_new = 0x7f080085;
    public static int milavex_image_video_fullscreen = 0x7f080086;
    public static int milavex_image_video_mute = 0x7f080087;
    public static int milavex_image_video_play = 0x7f080088;
    public static int milavex_image_video_replay = 0x7f080089;
    public static int milavex_image_video_small = 0x7f08008a;
    public static int milavex_image_video_unmute = 0x7f08008b;
    /**
     * The three numbered fields are consecutive, 0x7f08008c to 0x7f08008e. Within this block, the
     * field numbered n holds 0x7f08008b + n.
     */
    public static int milavex_joy_pocket_1 = 0x7f08008c;
    public static int milavex_joy_pocket_2 = 0x7f08008d;
    public static int milavex_joy_pocket_3 = 0x7f08008e;
    public static int milavex_rotate_left_arrow = 0x7f08008f;
    public static int milavex_rotate_phone = 0x7f080090;
    public static int milavex_rotate_right_arrow = 0x7f080091;
    public static int milavex_round_bg = 0x7f080092;
    public static int milavex_shape_app_icon_bg = 0x7f080093;
    public static int milavex_shape_app_info_bg = 0x7f080094;
    public static int milavex_shape_auto_open_bg = 0x7f080095;
    public static int milavex_shape_auto_open_btn = 0x7f080096;
    public static int milavex_shape_blur_bg = 0x7f080097;
    public static int milavex_shape_continue_btn = 0x7f080098;
    public static int milavex_shape_cta_bg = 0x7f080099;
    public static int milavex_shape_cta_bt = 0x7f08009a;
    public static int milavex_shape_dialog_bg = 0x7f08009b;
    public static int milavex_shape_exit_btn = 0x7f08009c;
    public static int milavex_shape_image_video_block = 0x7f08009d;
    public static int milavex_shape_open_app_bg = 0x7f08009e;
    public static int milavex_shape_open_dialog_bg = 0x7f08009f;
    public static int milavex_shape_skip_bt = 0x7f0800a0;
    public static int milavex_shape_skip_button_bg = 0x7f0800a1;
    public static int milavex_shape_splash_open_entry_bg = 0x7f0800a2;
    public static int milavex_shape_video_progress = 0x7f0800a3;
    public static int milavex_whitebg_stroke33 = 0x7f0800a4;
    /**
     * The second block jumps from 0x7f0800a4 to 0x7f0800e5, so the values 0x7f0800a5 to 0x7f0800e4
     * belong to no field here. It then runs gap-free to 0x7f080106 for 34 fields.
     */
    public static int anythink_browser_close_icon = 0x7f0800e5;
    public static int anythink_browser_left_icon = 0x7f0800e6;
    public static int anythink_core_blue_corner_button_bg = 0x7f0800e7;
    public static int anythink_core_icon_close = 0x7f0800e8;
    public static int anythink_core_loading = 0x7f0800e9;
    public static int anythink_core_warn_icon = 0x7f0800ea;
    public static int anythink_interstitial_loading_default = 0x7f0800eb;
    public static int anythink_myoffer_ad_logo_default = 0x7f0800ec;
    public static int anythink_myoffer_arrow_down_v2 = 0x7f0800ed;
    public static int anythink_myoffer_base_close_icon = 0x7f0800ee;
    /**
     * The matching field in the third block holds 0x7f0804b0, which is 0x3c1 above this value.
     */
    public static int anythink_myoffer_bg_banner = 0x7f0800ef;
    public static int anythink_myoffer_bg_banner_native = 0x7f0800f0;
    public static int anythink_myoffer_bg_btn_cta_banner_radius_24 = 0x7f0800f1;
    public static int anythink_myoffer_bg_circle_white = 0x7f0800f2;
    public static int anythink_myoffer_bg_feedback_button = 0x7f0800f3;
    public static int anythink_myoffer_bg_shake_thumb_hint = 0x7f0800f4;
    /**
     * The matching close icon in the third block holds 0x7f0804d2, which is 0x3dd above this
     * value. The distance differs from the banner pair above, so a twin's ID cannot be found by
     * adding a single offset.
     */
    public static int anythink_myoffer_close_icon = 0x7f0800f5;
    public static int anythink_myoffer_feedback_icon = 0x7f0800f6;
    public static int anythink_myoffer_finger_white_v1 = 0x7f0800f7;
    public static int anythink_myoffer_half_screen_bg_feedback_normal = 0x7f0800f8;
    public static int anythink_myoffer_half_screen_bg_feedback_pressed = 0x7f0800f9;
    public static int anythink_myoffer_invalid_button_shape = 0x7f0800fa;
    public static int anythink_myoffer_left_white_arrow = 0x7f0800fb;
    public static int anythink_myoffer_native_bg_desc = 0x7f0800fc;
    public static int anythink_myoffer_panel_textview_banner = 0x7f0800fd;
    public static int anythink_myoffer_shake_icon = 0x7f0800fe;
    public static int anythink_myoffer_splash_ad_label_bg = 0x7f0800ff;
    public static int anythink_myoffer_splash_bg_info = 0x7f080100;
    public static int anythink_myoffer_splash_bg_rectangle_btn_cta_asseblem = 0x7f080101;
    public static int anythink_myoffer_splash_bg_skip = 0x7f080102;
    public static int anythink_myoffer_video_mute_icon = 0x7f080103;
    public static int anythink_myoffer_video_mute_v2 = 0x7f080104;
    public static int anythink_myoffer_video_no_mute_v2 = 0x7f080105;
    public static int anythink_player_view_placeholder_icon = 0x7f080106;
    /**
     * The third block starts at 0x7f080495 and stays contiguous through 0x7f08049f, which covers
     * 11 fields.
     */
    public static int sdm_browser_close_icon = 0x7f080495;
    public static int sdm_browser_left_icon = 0x7f080496;
    public static int sdm_browser_refresh_icon = 0x7f080497;
    public static int sdm_browser_right_icon = 0x7f080498;
    public static int sdm_browser_unleft_icon = 0x7f080499;
    public static int sdm_browser_unright_icon = 0x7f08049a;
    public static int sdm_confirm_dialog_btn_cta = 0x7f08049b;
    public static int sdm_core_blue_corner_button_bg = 0x7f08049c;
    public static int sdm_core_icon_close = 0x7f08049d;
    public static int sdm_core_loading = 0x7f08049e;
    public static int sdm_core_warn_icon = 0x7f08049f;
    /**
     * Here the third block skips from 0x7f08049f to 0x7f0804a8. The eight values 0x7f0804a0 to
     * 0x7f0804a7 belong to no field in this class. Counting on by one from the previous field
     * would therefore land on an ID that has no name here.
     */
    public static int sdm_myoffer_ad_logo = 0x7f0804a8;
    public static int sdm_myoffer_ad_logo_default = 0x7f0804a9;
    public static int sdm_myoffer_arrow_down_v2 = 0x7f0804aa;
    public static int sdm_myoffer_arrow_up = 0x7f0804ab;
    public static int sdm_myoffer_banner_close = 0x7f0804ac;
    public static int sdm_myoffer_base_close_icon = 0x7f0804ad;
    public static int sdm_myoffer_base_skip_icon = 0x7f0804ae;
    public static int sdm_myoffer_bg_ambience_border = 0x7f0804af;
    public static int sdm_myoffer_bg_banner = 0x7f0804b0;
    public static int sdm_myoffer_bg_banner_ad_choice = 0x7f0804b1;
    public static int sdm_myoffer_bg_banner_native = 0x7f0804b2;
    public static int sdm_myoffer_bg_bottom_banner = 0x7f0804b3;
    public static int sdm_myoffer_bg_btn_cta_banner = 0x7f0804b4;
    public static int sdm_myoffer_bg_btn_cta_banner_radius_24 = 0x7f0804b5;
    public static int sdm_myoffer_bg_btn_player_action_36 = 0x7f0804b6;
    public static int sdm_myoffer_bg_button_radius_12 = 0x7f0804b7;
    public static int sdm_myoffer_bg_button_round_border_white = 0x7f0804b8;
    public static int sdm_myoffer_bg_circle_white = 0x7f0804b9;
    public static int sdm_myoffer_bg_feedback_button = 0x7f0804ba;
    public static int sdm_myoffer_bg_feedback_dialog = 0x7f0804bb;
    public static int sdm_myoffer_bg_feedback_submit = 0x7f0804bc;
    public static int sdm_myoffer_bg_feedback_submit_normal = 0x7f0804bd;
    public static int sdm_myoffer_bg_feedback_submit_pressed = 0x7f0804be;
    public static int sdm_myoffer_bg_feedback_textview = 0x7f0804bf;
    public static int sdm_myoffer_bg_feedback_textview_color = 0x7f0804c0;
    public static int sdm_myoffer_bg_feedback_textview_cta_color = 0x7f0804c1;
    public static int sdm_myoffer_bg_feedback_textview_normal = 0x7f0804c2;
    public static int sdm_myoffer_bg_feedback_textview_pressed = 0x7f0804c3;
    public static int sdm_myoffer_bg_red_radius_4 = 0x7f0804c4;
    /**
     * Two values, 0x7f0804c5 and 0x7f0804c6, are skipped between the previous field and this one.
     */
    public static int sdm_myoffer_bg_shake_border_thumb = 0x7f0804c7;
    public static int sdm_myoffer_bg_shake_native_border_thumb = 0x7f0804c8;
    public static int sdm_myoffer_bg_shake_thumb_hint = 0x7f0804c9;
    public static int sdm_myoffer_bg_single_pic_splash_shake = 0x7f0804ca;
    public static int sdm_myoffer_bg_splash_bottom = 0x7f0804cb;
    public static int sdm_myoffer_bg_splash_card_bottom = 0x7f0804cc;
    public static int sdm_myoffer_bg_splash_card_cta = 0x7f0804cd;
    public static int sdm_myoffer_bg_splash_card_top = 0x7f0804ce;
    /**
     * One value, 0x7f0804cf, is skipped between the previous field and this one.
     */
    public static int sdm_myoffer_bg_white_radius_14 = 0x7f0804d0;
    /**
     * One value, 0x7f0804d1, is skipped before this field. From here the block is gap-free to the
     * last field at 0x7f08051f, which gives 0x51f - 0x4d2 + 1 = 78 fields.
     */
    public static int sdm_myoffer_close_icon = 0x7f0804d2;
    public static int sdm_myoffer_dash_white_line = 0x7f0804d3;
    public static int sdm_myoffer_feedback_dialog_close = 0x7f0804d4;
    public static int sdm_myoffer_feedback_icon = 0x7f0804d5;
    public static int sdm_myoffer_finger_white_v1 = 0x7f0804d6;
    public static int sdm_myoffer_g2c_fullori_bg = 0x7f0804d7;
    public static int sdm_myoffer_g2c_fullori_corner_bg = 0x7f0804d8;
    public static int sdm_myoffer_g2c_fullori_finger = 0x7f0804d9;
    public static int sdm_myoffer_g2c_gesture_arrow = 0x7f0804da;
    public static int sdm_myoffer_g2c_gesture_bg = 0x7f0804db;
    public static int sdm_myoffer_g2c_gift_chop = 0x7f0804dc;
    public static int sdm_myoffer_g2c_jump_confirm_bg = 0x7f0804dd;
    public static int sdm_myoffer_g2c_jump_confirm_cta_bg = 0x7f0804de;
    public static int sdm_myoffer_g2c_lucky_bag_arrow = 0x7f0804df;
    public static int sdm_myoffer_g2c_lucky_bag_mask = 0x7f0804e0;
    public static int sdm_myoffer_g2c_question_dialog_bg = 0x7f0804e1;
    public static int sdm_myoffer_g2c_question_dialog_cta_bg = 0x7f0804e2;
    public static int sdm_myoffer_g2c_seek_bar_bg = 0x7f0804e3;
    public static int sdm_myoffer_g2c_slide_finger = 0x7f0804e4;
    public static int sdm_myoffer_g2c_white_line = 0x7f0804e5;
    public static int sdm_myoffer_g2c_white_line_2 = 0x7f0804e6;
    public static int sdm_myoffer_g2c_white_point = 0x7f0804e7;
    public static int sdm_myoffer_half_screen_bg_feedback_normal = 0x7f0804e8;
    public static int sdm_myoffer_half_screen_bg_feedback_pressed = 0x7f0804e9;
    public static int sdm_myoffer_icon_close_with_border = 0x7f0804ea;
    public static int sdm_myoffer_icon_red_packet = 0x7f0804eb;
    public static int sdm_myoffer_invalid_button_shape = 0x7f0804ec;
    public static int sdm_myoffer_invalid_button_shape_radius_24 = 0x7f0804ed;
    public static int sdm_myoffer_left_white_arrow = 0x7f0804ee;
    public static int sdm_myoffer_letter_bottom = 0x7f0804ef;
    public static int sdm_myoffer_loading = 0x7f0804f0;
    public static int sdm_myoffer_mask_half_shadow_bg = 0x7f0804f1;
    public static int sdm_myoffer_native_bg_desc = 0x7f0804f2;
    public static int sdm_myoffer_open_icon_gold = 0x7f0804f3;
    public static int sdm_myoffer_panel_textview_2 = 0x7f0804f4;
    public static int sdm_myoffer_panel_textview_banner = 0x7f0804f5;
    public static int sdm_myoffer_player_fail = 0x7f0804f6;
    public static int sdm_myoffer_player_replay = 0x7f0804f7;
    public static int sdm_myoffer_player_resume = 0x7f0804f8;
    public static int sdm_myoffer_red_packet_bottom_half = 0x7f0804f9;
    public static int sdm_myoffer_red_packet_cta_button = 0x7f0804fa;
    public static int sdm_myoffer_red_packet_ec_bottom = 0x7f0804fb;
    public static int sdm_myoffer_red_packet_ec_icon = 0x7f0804fc;
    /**
     * The six numbered frame fields are consecutive, 0x7f0804fd to 0x7f080502. Frame n holds
     * 0x7f0804fc + n, so frame 4 is 0x7f080500.
     */
    public static int sdm_myoffer_red_packet_frame1 = 0x7f0804fd;
    public static int sdm_myoffer_red_packet_frame2 = 0x7f0804fe;
    public static int sdm_myoffer_red_packet_frame3 = 0x7f0804ff;
    public static int sdm_myoffer_red_packet_frame4 = 0x7f080500;
    public static int sdm_myoffer_red_packet_frame5 = 0x7f080501;
    public static int sdm_myoffer_red_packet_frame6 = 0x7f080502;
    public static int sdm_myoffer_red_packet_receive_page_top = 0x7f080503;
    public static int sdm_myoffer_reward_icon = 0x7f080504;
    public static int sdm_myoffer_right_arrow = 0x7f080505;
    public static int sdm_myoffer_rp_second_endcard_bg = 0x7f080506;
    public static int sdm_myoffer_second_endcard_bg = 0x7f080507;
    public static int sdm_myoffer_seek_bar_icon = 0x7f080508;
    public static int sdm_myoffer_shake_icon = 0x7f080509;
    public static int sdm_myoffer_skip_icon = 0x7f08050a;
    /**
     * The three numbered arrow fields run 0x7f08050b to 0x7f08050d, one apart, in the order of
     * their numbers.
     */
    public static int sdm_myoffer_slide_up_arrow_1 = 0x7f08050b;
    public static int sdm_myoffer_slide_up_arrow_2 = 0x7f08050c;
    public static int sdm_myoffer_slide_up_arrow_3 = 0x7f08050d;
    public static int sdm_myoffer_splash_ad_label_bg = 0x7f08050e;
    public static int sdm_myoffer_splash_bg_info = 0x7f08050f;
    public static int sdm_myoffer_splash_bg_rectangle_btn_cta_asseblem = 0x7f080510;
    public static int sdm_myoffer_splash_bg_rectangle_btn_cta_asseblem_minor = 0x7f080511;
    public static int sdm_myoffer_splash_bg_rectangle_btn_cta_asseblem_minor_white = 0x7f080512;
    public static int sdm_myoffer_splash_bg_rectangle_btn_cta_close_minor = 0x7f080513;
    public static int sdm_myoffer_splash_bg_rectangle_btn_cta_close_minor_active = 0x7f080514;
    public static int sdm_myoffer_splash_bg_shake_hint_text = 0x7f080515;
    public static int sdm_myoffer_splash_bg_skip = 0x7f080516;
    public static int sdm_myoffer_splash_star = 0x7f080517;
    public static int sdm_myoffer_splash_star_gray = 0x7f080518;
    /**
     * The two mute icon variants sit one apart, at 0x7f080519 and 0x7f08051a, but they are
     * unrelated fields with no link between them.
     */
    public static int sdm_myoffer_video_mute_icon = 0x7f080519;
    public static int sdm_myoffer_video_mute_icon_s = 0x7f08051a;
    public static int sdm_myoffer_video_mute_v2 = 0x7f08051b;
    public static int sdm_myoffer_video_no_mute_v2 = 0x7f08051c;
    public static int sdm_player_view_placeholder_icon = 0x7f08051d;
    public static int sdm_reward_tips_icon = 0x7f08051e;
    public static int sdm_reward_tips_icon_check = 0x7f08051f;

    /**
     * The private constructor keeps the class from being instantiated, so only its static fields
     * are used.
     */
    private R$drawable() {
    }
}
