/*
 * Pairs each attribute array with a set of index constants: Name_attr = k picks the entry at
 * position k in the array Name. The arrays and their indices are separate static fields that the
 * compiler does not tie together. If an array is reordered without updating its indices, each read
 * through an index points at a different attribute.
 */
package com.ad.taku.adgainadapter;

/** Styleable attribute arrays and the index of each attribute within them. */
public final class R$styleable {
  private R$styleable() {}

  public static int[] ArcBreathView = {
      2130968623,
      2130968624,
      2130968625,
      2130968626,
  };
  /**
   * Indices 0 to 3 match the four entries in order, so ArcBreathView_milavex_abv_s = 3 selects
   * 2130968626. Any index of 4 or more falls outside this array.
   */
  public static int ArcBreathView_milavex_abv_a = 0;
  public static int ArcBreathView_milavex_abv_d = 1;
  public static int ArcBreathView_milavex_abv_e = 2;
  public static int ArcBreathView_milavex_abv_s = 3;

  /**
   * Declared second but holds the highest ids, 2130968640 to 2130968646, so the order of arrays in
   * the class says nothing about the order of their ids.
   */
  public static int[] SplashSkipButtonView = {
      2130968640,
      2130968641,
      2130968642,
      2130968643,
      2130968644,
      2130968645,
      2130968646,
  };
  public static int SplashSkipButtonView_milavex_ssb_bg_color = 0;
  public static int SplashSkipButtonView_milavex_ssb_progress_color = 1;
  public static int SplashSkipButtonView_milavex_ssb_progress_width = 2;
  public static int SplashSkipButtonView_milavex_ssb_show_progress = 3;
  /**
   * Index 4 selects 2130968644, the fifth of the seven entries.
   */
  public static int SplashSkipButtonView_milavex_ssb_text = 4;
  public static int SplashSkipButtonView_milavex_ssb_text_color = 5;
  public static int SplashSkipButtonView_milavex_ssb_text_size = 6;

  public static int[] TbCircleImageView = {
      2130968627,
      2130968628,
      2130968629,
      2130968630,
      2130968631,
  };
  public static int TbCircleImageView_milavex_ci_border_color = 0;
  public static int TbCircleImageView_milavex_ci_border_width = 1;
  public static int TbCircleImageView_milavex_ci_create_border = 2;
  public static int TbCircleImageView_milavex_ci_round_radius = 3;
  public static int TbCircleImageView_milavex_ci_shape_type = 4;

  /**
   * Eight ids, read by indices 0 to 7, with milavex_la_w last at 7.
   */
  public static int[] TbLightingAnimationView = {
      2130968632,
      2130968633,
      2130968634,
      2130968635,
      2130968636,
      2130968637,
      2130968638,
      2130968639,
  };
  public static int TbLightingAnimationView_milavex_la_colors = 0;
  public static int TbLightingAnimationView_milavex_la_duration = 1;
  public static int TbLightingAnimationView_milavex_la_k = 2;
  public static int TbLightingAnimationView_milavex_la_play_mode = 3;
  public static int TbLightingAnimationView_milavex_la_positions = 4;
  public static int TbLightingAnimationView_milavex_la_radius = 5;
  public static int TbLightingAnimationView_milavex_la_repeat = 6;
  public static int TbLightingAnimationView_milavex_la_w = 7;
}
