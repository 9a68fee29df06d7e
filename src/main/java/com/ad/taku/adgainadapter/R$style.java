/*
 * Maps style resource names to fixed int ids in three prefix blocks, each a gap-free run that
 * rises by one per name in sorted order: milavex from 2131887373 to 2131887379, anythink from
 * 2131887384 to 2131887390, and sdm from 2131887430 to 2131887442.
 */
package com.ad.taku.adgainadapter;

/** Style resource ids. */
public final class R$style {
  private R$style() {}

  /**
   * The milavex, anythink and sdm styles each have a separate id, even where names match, as with
   * the two half_screen pairs. Pass the id of the intended block.
   */
  public static int milavex_base_theme = 2131887373;
  public static int milavex_custom_dialog = 2131887374;
  public static int milavex_custom_fullscreen_dialog = 2131887375;
  public static int milavex_dialog_window_anim = 2131887376;
  public static int milavex_land_theme = 2131887377;
  public static int milavex_transparent_lang = 2131887378;
  public static int milavex_transparent_style = 2131887379;

  /**
   * Starts five above the last milavex id, 2131887379.
   */
  public static int anythink_myoffer_banner_privacy_text_style = 2131887384;
  public static int anythink_myoffer_half_screen = 2131887385;
  public static int anythink_myoffer_half_screen_fit_by_o = 2131887386;
  public static int anythink_myoffer_single_line = 2131887387;
  public static int anythink_myoffer_single_line_nofontpadding = 2131887388;
  public static int anythink_style_full_screen_translucent_dialog = 2131887389;
  public static int anythink_system_dialog = 2131887390;

  /**
   * Thirteen names fill 2131887430 to 2131887442 with no gaps, starting 40 above the last anythink
   * id, 2131887390.
   */
  public static int sdm_myoffer_banner_close_view = 2131887430;
  public static int sdm_myoffer_banner_privacy_text_style = 2131887431;
  public static int sdm_myoffer_banner_versionname_text_style = 2131887432;
  public static int sdm_myoffer_feedback_dialog = 2131887433;
  public static int sdm_myoffer_feedback_textview_style = 2131887434;
  /**
   * Sits one above sdm_myoffer_feedback_textview_style at 2131887434, because a name sorts
   * directly ahead of any name that extends it.
   */
  public static int sdm_myoffer_feedback_textview_style_land = 2131887435;
  public static int sdm_myoffer_feedback_title = 2131887436;
  public static int sdm_myoffer_half_screen = 2131887437;
  public static int sdm_myoffer_half_screen_fit_by_o = 2131887438;
  public static int sdm_myoffer_single_line = 2131887439;
  public static int sdm_myoffer_single_line_nofontpadding = 2131887440;
  public static int sdm_style_full_screen_translucent_dialog = 2131887441;
  public static int sdm_system_dialog = 2131887442;
}
