/*
 * Holds the integer IDs of 24 custom view attributes as public static fields, one field per
 * attribute, for any code that refers to these attributes by ID. The class keeps no other state
 * and has no behaviour of its own. It only groups the values under one name, and every value
 * shares the high bits 0x7f04.
 */
package com.ad.taku.adgainadapter;

/**
 * The fields are not final, so they are not compile-time constants. Every read loads the field's
 * current value, and none of them can be used as a switch case label.
 */
public final class R$attr {
    /**
     * The values rise by one per line, from 0x7f04002f here to 0x7f040046 on the last field, with
     * no gaps. That makes 0x46 - 0x2f + 1 = 24 IDs for 24 fields.
     */
    public static int milavex_abv_a = 0x7f04002f;
    public static int milavex_abv_d = 0x7f040030;
    public static int milavex_abv_e = 0x7f040031;
    public static int milavex_abv_s = 0x7f040032;
    public static int milavex_ci_border_color = 0x7f040033;
    public static int milavex_ci_border_width = 0x7f040034;
    public static int milavex_ci_create_border = 0x7f040035;
    public static int milavex_ci_round_radius = 0x7f040036;
    public static int milavex_ci_shape_type = 0x7f040037;
    public static int milavex_la_colors = 0x7f040038;
    public static int milavex_la_duration = 0x7f040039;
    public static int milavex_la_k = 0x7f04003a;
    public static int milavex_la_play_mode = 0x7f04003b;
    public static int milavex_la_positions = 0x7f04003c;
    public static int milavex_la_radius = 0x7f04003d;
    public static int milavex_la_repeat = 0x7f04003e;
    public static int milavex_la_w = 0x7f04003f;
    public static int milavex_ssb_bg_color = 0x7f040040;
    public static int milavex_ssb_progress_color = 0x7f040041;
    public static int milavex_ssb_progress_width = 0x7f040042;
    public static int milavex_ssb_show_progress = 0x7f040043;
    public static int milavex_ssb_text = 0x7f040044;
    public static int milavex_ssb_text_color = 0x7f040045;
    public static int milavex_ssb_text_size = 0x7f040046;

    /**
     * The private constructor, together with the final class, means no instance can be made or
     * subclassed from outside. Access is only through the static fields.
     */
    private R$attr() {
    }
}
