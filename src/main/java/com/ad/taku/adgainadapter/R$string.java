/*
 * Maps each string resource name to a fixed int id, in three prefix blocks (milavex, anythink,
 * sdm) that sit in separate numeric ranges. Within a block, the ids follow the names in sorted
 * order. The class has only static fields and a private constructor, so callers read ids straight
 * from the fields. The fields are static but not final, so they are not compile-time constants: a
 * Java switch cannot use them as case labels, and each read takes whatever value the field holds
 * at that moment.
 */
package com.ad.taku.adgainadapter;

/** String resource ids. */
public final class R$string {
  /**
   * Private and empty so nothing outside can create an instance; every member is static, so an
   * instance would hold nothing anyway.
   */
  private R$string() {}

  /**
   * Within a prefix block, ids rise by one per name in alphabetical order. For example, milavex_ad
   * is 2131820574 and milavex_skip_args2, nineteen names later, is 2131820593. Code should still
   * name the field and never reach one id by adding an offset to another.
   */
  public static int milavex_ad = 2131820574;
  public static int milavex_ad_desc = 2131820575;
  public static int milavex_ad_title = 2131820576;
  public static int milavex_back = 2131820577;
  public static int milavex_click_show = 2131820578;
  public static int milavex_close = 2131820579;
  public static int milavex_close_ad_cancel = 2131820580;
  public static int milavex_close_ad_message = 2131820581;
  public static int milavex_close_ad_ok = 2131820582;
  public static int milavex_close_ad_title = 2131820583;
  /**
   * The sort is by full name, so milavex_close at 2131820579 comes before every name that extends
   * it, and milavex_close_args follows the four close_ad names because "ad_" sorts before "args".
   */
  public static int milavex_close_args = 2131820584;
  public static int milavex_download_cancel = 2131820585;
  public static int milavex_download_pause = 2131820586;
  public static int milavex_download_resume = 2131820587;
  public static int milavex_downloading = 2131820588;
  public static int milavex_shake_see_detail = 2131820589;
  /**
   * The order is by character code, not by reading sense: the digit 5 sorts before the underscore,
   * so milavex_skip5 takes 2131820590, just ahead of milavex_skip_ad_args at 2131820591, with
   * milavex_skip_args1 and milavex_skip_args2 after it at 2131820592 and 2131820593.
   */
  public static int milavex_skip5 = 2131820590;
  public static int milavex_skip_ad_args = 2131820591;
  public static int milavex_skip_args1 = 2131820592;
  public static int milavex_skip_args2 = 2131820593;

  /**
   * The anythink block starts at 2131820650, well past the last milavex value of 2131820593, so one
   * block's range says nothing about where the next begins.
   */
  public static int anythink_adx_sdk_check_tips_confirm = 2131820650;
  public static int anythink_adx_sdk_check_tips_miss_adapter = 2131820651;
  public static int anythink_adx_sdk_check_tips_miss_sdk = 2131820652;
  public static int anythink_adx_sdk_check_tips_title = 2131820653;
  public static int anythink_basead_ad_text = 2131820654;
  public static int anythink_basead_click_empty = 2131820655;
  public static int anythink_click_to_get_reward = 2131820656;
  public static int anythink_interstitial_text_loading_default = 2131820657;
  public static int anythink_interstitial_text_next_play = 2131820658;
  public static int anythink_location_allow = 2131820659;
  public static int anythink_location_ask_title = 2131820660;
  public static int anythink_location_deny = 2131820661;

  /**
   * The anythink run breaks here: anythink_location_deny is 2131820661 and this field is
   * 2131820663, so 2131820662 belongs to no field in this class. Counting names from the block
   * start would give an id one too low from this field onward.
   */
  public static int anythink_myoffer_cta_install_now = 2131820663;
  public static int anythink_myoffer_cta_learn_more = 2131820664;
  public static int anythink_myoffer_intercept_web_file_download = 2131820665;
  public static int anythink_myoffer_panel_funtion = 2131820666;
  public static int anythink_myoffer_panel_permission = 2131820667;
  public static int anythink_myoffer_panel_privacy = 2131820668;
  public static int anythink_myoffer_panel_version = 2131820669;
  public static int anythink_myoffer_shake_full_title = 2131820670;
  public static int anythink_myoffer_shake_full_title_download_type = 2131820671;
  public static int anythink_myoffer_splash_skip_text = 2131820672;
  public static int anythink_reward_in_close = 2131820673;
  public static int anythink_reward_none_for_click = 2131820674;
  public static int anythink_splash_ad_container_error = 2131820675;
  public static int anythink_splash_mix_inter_will_close = 2131820676;
  public static int anythink_web_download_file_cancel = 2131820677;
  public static int anythink_web_download_file_confirm = 2131820678;
  public static int anythink_web_download_file_confirm_title = 2131820679;
  public static int anythink_web_land_page_dialog_stay = 2131820680;
  public static int anythink_web_land_page_dialog_title = 2131820681;
  public static int anythink_web_land_page_dialog_yes = 2131820682;
  public static int anythink_web_load_fail_hint = 2131820683;
  /**
   * The anythink block ends here at 2131820684. Its 34 names span 35 values, and the one unused
   * value is 2131820662.
   */
  public static int anythink_web_load_fail_refresh = 2131820684;

  /**
   * The sdm block is not one unbroken run. Its ids rise by one per name except at several jumps,
   * each noted below, so the id of any sdm name can only be read from its own field.
   */
  public static int sdm_basead_ad_text = 2131821137;
  public static int sdm_basead_click_empty = 2131821138;
  public static int sdm_basead_click_fail = 2131821139;
  public static int sdm_btn_cancel = 2131821140;
  public static int sdm_btn_install = 2131821141;
  public static int sdm_btn_install_tip = 2131821142;
  public static int sdm_btn_open = 2131821143;
  public static int sdm_btn_open_tip = 2131821144;
  public static int sdm_confirm_dialog_application_desc = 2131821145;
  public static int sdm_confirm_dialog_application_permission = 2131821146;
  public static int sdm_confirm_dialog_download_now = 2131821147;
  public static int sdm_confirm_dialog_give_up = 2131821148;
  public static int sdm_confirm_dialog_install_give_up = 2131821149;
  public static int sdm_confirm_dialog_privacy_agreement = 2131821150;
  public static int sdm_confirm_dialog_publisher = 2131821151;
  public static int sdm_confirm_dialog_version = 2131821152;
  public static int sdm_cta_download_finished = 2131821153;
  public static int sdm_cta_download_installed = 2131821154;
  public static int sdm_cta_download_paused = 2131821155;
  public static int sdm_cta_downloading = 2131821156;
  /**
   * Jumps by four from sdm_cta_downloading at 2131821156, so 2131821157 to 2131821159 are used by
   * no field here.
   */
  public static int sdm_location_allow = 2131821160;
  public static int sdm_location_ask_title = 2131821161;
  public static int sdm_location_deny = 2131821162;
  public static int sdm_myoffer_anim_reward_exit_confirm_continue = 2131821163;
  public static int sdm_myoffer_anim_reward_exit_confirm_msg = 2131821164;
  public static int sdm_myoffer_click_no_response = 2131821165;
  public static int sdm_myoffer_confirm_msg = 2131821166;
  public static int sdm_myoffer_continue = 2131821167;
  public static int sdm_myoffer_count_down_finish_rewarded = 2131821168;
  public static int sdm_myoffer_count_down_to_rewarded = 2131821169;
  /**
   * Many sdm names share a suffix with an anythink name, yet each has its own id: this field is
   * 2131821170, while anythink_myoffer_cta_install_now is 2131820663. The same holds for
   * location_allow, web_load_fail_hint and others. Pick the field by its full prefix, since
   * passing the other block's id selects a different string.
   */
  public static int sdm_myoffer_cta_install_now = 2131821170;
  public static int sdm_myoffer_cta_learn_more = 2131821171;
  public static int sdm_myoffer_feedback_abnormal = 2131821172;
  public static int sdm_myoffer_feedback_black_white_screen = 2131821173;
  public static int sdm_myoffer_feedback_can_not_close = 2131821174;
  public static int sdm_myoffer_feedback_fraud_ads = 2131821175;
  public static int sdm_myoffer_feedback_hint = 2131821176;
  public static int sdm_myoffer_feedback_induce_click = 2131821177;
  public static int sdm_myoffer_feedback_not_interesting = 2131821178;
  public static int sdm_myoffer_feedback_plagiarism = 2131821179;
  public static int sdm_myoffer_feedback_report = 2131821180;
  public static int sdm_myoffer_feedback_submit = 2131821181;
  public static int sdm_myoffer_feedback_suggestion = 2131821182;
  public static int sdm_myoffer_feedback_text = 2131821183;
  public static int sdm_myoffer_feedback_video_freeze = 2131821184;
  public static int sdm_myoffer_feedback_violation_of_laws = 2131821185;
  public static int sdm_myoffer_feedback_vulgar_porn = 2131821186;
  public static int sdm_myoffer_g2c_chop_once_subtitle = 2131821187;
  public static int sdm_myoffer_g2c_chop_once_title = 2131821188;
  public static int sdm_myoffer_g2c_fuu_ori_hint = 2131821189;
  public static int sdm_myoffer_g2c_fuu_ori_hint_small = 2131821190;
  public static int sdm_myoffer_g2c_hint_text = 2131821191;
  public static int sdm_myoffer_g2c_inner_ct_cta = 2131821192;
  public static int sdm_myoffer_g2c_inner_ct_hint = 2131821193;
  public static int sdm_myoffer_g2c_inner_ct_subtitle = 2131821194;
  public static int sdm_myoffer_g2c_inner_ct_tile_end = 2131821195;
  public static int sdm_myoffer_g2c_inner_ct_tile_start = 2131821196;
  public static int sdm_myoffer_g2c_inner_ct_title = 2131821197;
  public static int sdm_myoffer_g2c_jump_confirm_hint_text1 = 2131821198;
  public static int sdm_myoffer_g2c_jump_confirm_hint_text2 = 2131821199;
  public static int sdm_myoffer_g2c_jump_confirm_ignore = 2131821200;
  public static int sdm_myoffer_g2c_lucky_bag_subtitle = 2131821201;
  public static int sdm_myoffer_g2c_lucky_bag_title = 2131821202;
  public static int sdm_myoffer_g2c_puzzle_v2_hint = 2131821203;
  public static int sdm_myoffer_g2c_puzzle_v2_subtitle = 2131821204;
  public static int sdm_myoffer_g2c_puzzle_v2_title = 2131821205;
  public static int sdm_myoffer_g2c_question_dialog_default_answer = 2131821206;
  public static int sdm_myoffer_g2c_question_dialog_hint = 2131821207;
  public static int sdm_myoffer_g2c_question_dialog_title = 2131821208;
  public static int sdm_myoffer_g2c_seek_to_click = 2131821209;
  public static int sdm_myoffer_g2c_slide_to_click = 2131821210;
  public static int sdm_myoffer_g2c_slide_to_click2 = 2131821211;
  public static int sdm_myoffer_give_up = 2131821212;
  public static int sdm_myoffer_inctask_cts_completed = 2131821213;
  public static int sdm_myoffer_inctask_cts_completed_cta = 2131821214;
  public static int sdm_myoffer_inctask_cts_cta_text = 2131821215;
  public static int sdm_myoffer_inctask_cts_hint = 2131821216;
  public static int sdm_myoffer_inctask_cts_hint2 = 2131821217;
  public static int sdm_myoffer_inctask_cts_subtitle = 2131821218;
  public static int sdm_myoffer_inctask_cts_time = 2131821219;
  public static int sdm_myoffer_inctask_cts_title = 2131821220;

  /**
   * Jumps by ten from sdm_myoffer_inctask_cts_title at 2131821220. The nine values 2131821221 to
   * 2131821229 belong to no field here, so the inctask_qa ids cannot be found by counting on from
   * the cts group.
   */
  public static int sdm_myoffer_inctask_qa_default_wrong = 2131821230;
  public static int sdm_myoffer_inctask_qa_subtitle = 2131821231;
  public static int sdm_myoffer_inctask_qa_title = 2131821232;
  public static int sdm_myoffer_inctask_qa_toast_right = 2131821233;
  public static int sdm_myoffer_inctask_qa_toast_wrong = 2131821234;

  /**
   * Continues directly from sdm_myoffer_inctask_qa_toast_wrong at 2131821234, with no gap between
   * the two.
   */
  public static int sdm_myoffer_intercept_web_file_download = 2131821235;
  public static int sdm_myoffer_minor_cta_text = 2131821236;
  public static int sdm_myoffer_next_step = 2131821237;
  public static int sdm_myoffer_panel_disclaimer = 2131821238;
  public static int sdm_myoffer_panel_funtion = 2131821239;
  public static int sdm_myoffer_panel_permission = 2131821240;
  public static int sdm_myoffer_panel_privacy = 2131821241;
  public static int sdm_myoffer_panel_version = 2131821242;
  public static int sdm_myoffer_red_packet_bless_text = 2131821243;
  public static int sdm_myoffer_red_packet_cta_text = 2131821244;
  public static int sdm_myoffer_red_packet_currency = 2131821245;
  public static int sdm_myoffer_red_packet_hint_link4_text = 2131821246;
  public static int sdm_myoffer_red_packet_hint_linkother_text = 2131821247;
  public static int sdm_myoffer_red_packet_title_text = 2131821248;
  public static int sdm_myoffer_reward_exit_confirm_continue = 2131821249;
  public static int sdm_myoffer_reward_exit_confirm_give_up = 2131821250;
  public static int sdm_myoffer_reward_exit_confirm_msg = 2131821251;
  public static int sdm_myoffer_reward_exit_tips_msg = 2131821252;
  public static int sdm_myoffer_reward_tips = 2131821253;
  public static int sdm_myoffer_reward_tips_rewarded = 2131821254;
  public static int sdm_myoffer_rp_second_endcard_title = 2131821255;
  public static int sdm_myoffer_rp_second_hint_link4_text = 2131821256;
  public static int sdm_myoffer_rp_second_hint_linkother_text = 2131821257;
  /**
   * Jumps by five from sdm_myoffer_rp_second_hint_linkother_text at 2131821257, skipping
   * 2131821258 to 2131821261.
   */
  public static int sdm_myoffer_second_endcard_title = 2131821262;
  public static int sdm_myoffer_shake_desc = 2131821263;
  public static int sdm_myoffer_shake_full_title = 2131821264;
  public static int sdm_myoffer_shake_full_title_download_type = 2131821265;
  public static int sdm_myoffer_shake_simple_title = 2131821266;
  public static int sdm_myoffer_shake_simple_title2 = 2131821267;
  /**
   * Jumps by two, so 2131821268 lies between sdm_myoffer_shake_simple_title2 and this field and is
   * used by no field here. The sorted order still holds, since "simple" sorts before "title".
   */
  public static int sdm_myoffer_shake_title = 2131821269;
  public static int sdm_myoffer_slide_hint = 2131821270;
  public static int sdm_myoffer_special_note_cancel = 2131821271;
  public static int sdm_myoffer_special_note_delay_click = 2131821272;
  public static int sdm_myoffer_special_note_delay_click_simple = 2131821273;
  public static int sdm_myoffer_splash_asseblem_card_cta_text = 2131821274;
  public static int sdm_myoffer_splash_asseblem_card_title = 2131821275;
  public static int sdm_myoffer_splash_bottom_hint = 2131821276;
  public static int sdm_myoffer_splash_bottom_hint2 = 2131821277;
  /**
   * Jumps by three from sdm_myoffer_splash_bottom_hint2 at 2131821277, skipping 2131821278 and
   * 2131821279.
   */
  public static int sdm_myoffer_splash_skip_text = 2131821280;
  public static int sdm_myoffer_sub_close_default_skip_text = 2131821281;
  public static int sdm_myoffer_sub_close_default_text = 2131821282;
  public static int sdm_myoffer_sub_close_default_title = 2131821283;
  public static int sdm_myoffer_tap_for_detail = 2131821284;
  public static int sdm_myoffer_tap_for_detail2 = 2131821285;
  public static int sdm_myoffer_video_paly_fail_tips = 2131821286;
  public static int sdm_notification_click_to_install = 2131821287;
  public static int sdm_notification_click_to_open = 2131821288;
  public static int sdm_notification_click_to_retry = 2131821289;
  public static int sdm_notification_continue_to_download = 2131821290;
  public static int sdm_notification_in_download = 2131821291;
  public static int sdm_notification_in_download_or_pause = 2131821292;
  public static int sdm_notification_waiting_for_download = 2131821293;
  public static int sdm_notification_waiting_for_download_or_pause = 2131821294;
  public static int sdm_sample_dialog_confirm = 2131821295;
  public static int sdm_sample_dialog_download_app = 2131821296;
  public static int sdm_sample_dialog_give_up = 2131821297;
  public static int sdm_sample_dialog_install_app = 2131821298;
  public static int sdm_web_download_file_cancel = 2131821299;
  public static int sdm_web_download_file_confirm = 2131821300;
  public static int sdm_web_download_file_confirm_title = 2131821301;
  public static int sdm_web_land_page_dialog_stay = 2131821302;
  public static int sdm_web_land_page_dialog_title = 2131821303;
  public static int sdm_web_land_page_dialog_yes = 2131821304;
  public static int sdm_web_load_fail_hint = 2131821305;
  /**
   * This is the last sdm id. From 2131821137 to 2131821306 the block spans 170 values but holds
   * 151 names, and the 19 unused values are exactly those skipped at the jumps above.
   */
  public static int sdm_web_load_fail_refresh = 2131821306;
}
