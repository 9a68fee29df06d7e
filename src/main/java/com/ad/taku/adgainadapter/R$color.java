/*
 * Holds integer IDs for colour resources as public static fields that are not final, so every read
 * sees the field's current value rather than an inlined constant. The values fall into two
 * separate runs that share the high bits 0x7f06. Many names in the second run repeat a name from
 * the first run under a different prefix. Each such pair is still two independent fields with
 * distinct IDs.
 */
package com.ad.taku.adgainadapter;

public final class R$color {
    /**
     * The first run covers 0x7f06002e through 0x7f06003e without a gap. That gives 0x3e - 0x2e + 1
     * = 17 fields, in declaration order.
     */
    public static int anythink_color_40000000 = 0x7f06002e;
    public static int anythink_color_73000000 = 0x7f06002f;
    public static int anythink_color_99000000 = 0x7f060030;
    public static int anythink_color_999999 = 0x7f060031;
    public static int anythink_color__confirm_dialog_continue = 0x7f060032;
    public static int anythink_color_cccccc = 0x7f060033;
    public static int anythink_color_confirm_dialog_line = 0x7f060034;
    public static int anythink_color_cta_text = 0x7f060035;
    public static int anythink_color_d9ffffff = 0x7f060036;
    public static int anythink_color_ff000000 = 0x7f060037;
    public static int anythink_color_red_packet_glod = 0x7f060038;
    public static int anythink_color_red_packet_glod2 = 0x7f060039;
    public static int anythink_color_reload_button = 0x7f06003a;
    public static int anythink_color_spread = 0x7f06003b;
    public static int anythink_dailog_background_color = 0x7f06003c;
    public static int anythink_splash_background_color = 0x7f06003d;
    public static int anythink_splash_cta_color_single = 0x7f06003e;
    /**
     * The second run starts at 0x7f060465, far above the last value of the first run. No field
     * here holds any value in between. The run stays contiguous through 0x7f060479 for 21 fields.
     */
    public static int sdm_color_40000000 = 0x7f060465;
    public static int sdm_color_73000000 = 0x7f060466;
    public static int sdm_color_99000000 = 0x7f060467;
    public static int sdm_color_999999 = 0x7f060468;
    public static int sdm_color_cccccc = 0x7f060469;
    public static int sdm_color_confirm_dialog_continue = 0x7f06046a;
    public static int sdm_color_confirm_dialog_line = 0x7f06046b;
    /**
     * Paired names do not share an ID. This field holds 0x7f06046c, while the matching field of
     * the first run holds 0x7f060035.
     */
    public static int sdm_color_cta_text = 0x7f06046c;
    public static int sdm_color_d9ffffff = 0x7f06046d;
    public static int sdm_color_ff000000 = 0x7f06046e;
    public static int sdm_color_red_packet_glod = 0x7f06046f;
    public static int sdm_color_red_packet_glod2 = 0x7f060470;
    public static int sdm_color_reload_button = 0x7f060471;
    public static int sdm_color_spread = 0x7f060472;
    /**
     * This field and the four after it have no counterpart name in the first run.
     */
    public static int sdm_confirm_dialog_0244e5 = 0x7f060473;
    public static int sdm_confirm_dialog_cccccc = 0x7f060474;
    public static int sdm_confirm_dialog_d8d8d8 = 0x7f060475;
    public static int sdm_confirm_dialog_d9000000 = 0x7f060476;
    public static int sdm_dailog_background_color = 0x7f060477;
    public static int sdm_splash_background_color = 0x7f060478;
    public static int sdm_splash_cta_color_single = 0x7f060479;

    /**
     * The private constructor keeps the class from being instantiated, so it serves only as a
     * holder for the static fields.
     */
    private R$color() {
    }
}
