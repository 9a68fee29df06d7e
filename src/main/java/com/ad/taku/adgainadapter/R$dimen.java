/*
 * Holds integer IDs for dimension resources as public static fields, grouped into three contiguous
 * runs that all share the high bits 0x7f07. The first run holds four fields. The second and third
 * runs hold two parallel sets of names under different prefixes, and the third adds a few names of
 * its own. Parallel fields are independent and carry different values. Nothing in the class ties
 * one field to another, so any relation between IDs below is only a property of the listed
 * numbers.
 */
package com.ad.taku.adgainadapter;

/**
 * The fields are non-final statics, so a read always fetches the current value and cannot be
 * folded into a constant at compile time. As a result, none of them can appear as a switch case
 * label.
 */
public final class R$dimen {
    /**
     * The first run is 0x7f070051 through 0x7f070054, four consecutive IDs.
     */
    public static int milavex_30 = 0x7f070051;
    public static int milavex_45 = 0x7f070052;
    public static int milavex_50 = 0x7f070053;
    public static int milavex_inter_margin_left = 0x7f070054;
    /**
     * The second run jumps from 0x7f070054 to 0x7f07006c, so the values 0x7f070055 to 0x7f07006b
     * belong to no field here. It then counts up by one to 0x7f07008d, which gives 0x8d - 0x6c + 1
     * = 34 fields.
     */
    public static int anythink_myoffer_ad_choice_margin_bottom = 0x7f07006c;
    public static int anythink_myoffer_ad_choice_margin_right = 0x7f07006d;
    public static int anythink_myoffer_ad_choice_margin_right_media_view = 0x7f07006e;
    public static int anythink_myoffer_banner_ad_logo_height = 0x7f07006f;
    public static int anythink_myoffer_banner_ad_logo_height_l = 0x7f070070;
    public static int anythink_myoffer_banner_ad_logo_height_s = 0x7f070071;
    public static int anythink_myoffer_banner_ad_logo_height_xs = 0x7f070072;
    public static int anythink_myoffer_banner_ad_logo_width = 0x7f070073;
    public static int anythink_myoffer_banner_ad_logo_width_l = 0x7f070074;
    public static int anythink_myoffer_banner_ad_logo_width_s = 0x7f070075;
    public static int anythink_myoffer_banner_ad_logo_width_xs = 0x7f070076;
    public static int anythink_myoffer_half_screen_button_size = 0x7f070077;
    public static int anythink_myoffer_half_screen_desc_size_landscape = 0x7f070078;
    public static int anythink_myoffer_half_screen_desc_size_portrait = 0x7f070079;
    public static int anythink_myoffer_half_screen_feedback_button_padding_left_right = 0x7f07007a;
    public static int anythink_myoffer_half_screen_feedback_button_padding_top_bottom = 0x7f07007b;
    public static int anythink_myoffer_half_screen_icon_size = 0x7f07007c;
    public static int anythink_myoffer_half_screen_title_size_landscape = 0x7f07007d;
    public static int anythink_myoffer_half_screen_title_size_portrait = 0x7f07007e;
    public static int anythink_myoffer_landscape_banner_cta_max_width = 0x7f07007f;
    public static int anythink_myoffer_landscape_banner_cta_padding_horizontal = 0x7f070080;
    /**
     * The paired height and width fields sit next to each other: height 0x7f070081, width
     * 0x7f070082.
     */
    public static int anythink_myoffer_normal_ad_logo_height = 0x7f070081;
    public static int anythink_myoffer_normal_ad_logo_width = 0x7f070082;
    public static int anythink_myoffer_panel_text_size_large = 0x7f070083;
    public static int anythink_myoffer_panel_text_size_middle = 0x7f070084;
    public static int anythink_myoffer_panel_text_size_small = 0x7f070085;
    public static int anythink_myoffer_splash_cta_height = 0x7f070086;
    public static int anythink_myoffer_splash_cta_padding_horizontal = 0x7f070087;
    public static int anythink_myoffer_splash_cta_padding_horizontal_v2 = 0x7f070088;
    public static int anythink_myoffer_splash_cta_text_size = 0x7f070089;
    public static int anythink_myoffer_spread_max_distance_large = 0x7f07008a;
    public static int anythink_myoffer_spread_max_distance_normal = 0x7f07008b;
    public static int anythink_myoffer_template_margin_bottom = 0x7f07008c;
    public static int anythink_myoffer_template_margin_white = 0x7f07008d;
    /**
     * The third run is 0x7f070544 through 0x7f070569, which gives 38 fields. The first four names,
     * on this line and the next three, have no match in the second run.
     */
    public static int sdm_confirm_dialog_btn_height = 0x7f070544;
    public static int sdm_confirm_dialog_margin = 0x7f070545;
    public static int sdm_confirm_dialog_text_size_large = 0x7f070546;
    public static int sdm_confirm_dialog_text_size_normal = 0x7f070547;
    /**
     * From this field on, the third run repeats the 34 names of the second run in the same order.
     * Both runs are gap-free, so each twin sits a fixed 0x4dc above its partner. For example,
     * 0x7f070548 - 0x7f07006c = 0x4dc, and 0x7f070562 for the splash CTA height minus 0x7f070086
     * is also 0x4dc. This offset comes only from the listed values and is not enforced anywhere.
     */
    public static int sdm_myoffer_ad_choice_margin_bottom = 0x7f070548;
    public static int sdm_myoffer_ad_choice_margin_right = 0x7f070549;
    public static int sdm_myoffer_ad_choice_margin_right_media_view = 0x7f07054a;
    public static int sdm_myoffer_banner_ad_logo_height = 0x7f07054b;
    public static int sdm_myoffer_banner_ad_logo_height_l = 0x7f07054c;
    public static int sdm_myoffer_banner_ad_logo_height_s = 0x7f07054d;
    public static int sdm_myoffer_banner_ad_logo_height_xs = 0x7f07054e;
    public static int sdm_myoffer_banner_ad_logo_width = 0x7f07054f;
    public static int sdm_myoffer_banner_ad_logo_width_l = 0x7f070550;
    public static int sdm_myoffer_banner_ad_logo_width_s = 0x7f070551;
    public static int sdm_myoffer_banner_ad_logo_width_xs = 0x7f070552;
    public static int sdm_myoffer_half_screen_button_size = 0x7f070553;
    public static int sdm_myoffer_half_screen_desc_size_landscape = 0x7f070554;
    public static int sdm_myoffer_half_screen_desc_size_portrait = 0x7f070555;
    public static int sdm_myoffer_half_screen_feedback_button_padding_left_right = 0x7f070556;
    public static int sdm_myoffer_half_screen_feedback_button_padding_top_bottom = 0x7f070557;
    public static int sdm_myoffer_half_screen_icon_size = 0x7f070558;
    public static int sdm_myoffer_half_screen_title_size_landscape = 0x7f070559;
    public static int sdm_myoffer_half_screen_title_size_portrait = 0x7f07055a;
    public static int sdm_myoffer_landscape_banner_cta_max_width = 0x7f07055b;
    public static int sdm_myoffer_landscape_banner_cta_padding_horizontal = 0x7f07055c;
    public static int sdm_myoffer_normal_ad_logo_height = 0x7f07055d;
    public static int sdm_myoffer_normal_ad_logo_width = 0x7f07055e;
    public static int sdm_myoffer_panel_text_size_large = 0x7f07055f;
    public static int sdm_myoffer_panel_text_size_middle = 0x7f070560;
    public static int sdm_myoffer_panel_text_size_small = 0x7f070561;
    /**
     * This field, 0x7f070562, has a twin at 0x7f070086 in the second run. The two are separate
     * fields, so reassigning one leaves the other unchanged.
     */
    public static int sdm_myoffer_splash_cta_height = 0x7f070562;
    public static int sdm_myoffer_splash_cta_padding_horizontal = 0x7f070563;
    public static int sdm_myoffer_splash_cta_padding_horizontal_v2 = 0x7f070564;
    public static int sdm_myoffer_splash_cta_text_size = 0x7f070565;
    public static int sdm_myoffer_spread_max_distance_large = 0x7f070566;
    public static int sdm_myoffer_spread_max_distance_normal = 0x7f070567;
    public static int sdm_myoffer_template_margin_bottom = 0x7f070568;
    public static int sdm_myoffer_template_margin_white = 0x7f070569;

    /**
     * The private constructor blocks instantiation, leaving the static fields as the only way to
     * use the class.
     */
    private R$dimen() {
    }
}
