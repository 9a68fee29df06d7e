package com.briridor.miniphone;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131099820;
        /** 启动页背景色 */
        public static int splash_background = 2131100798;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131231284;
        public static int ic_launcher_foreground = 2131231285;
        public static int ic_mengtao_live = 2131231289;
        /** 状态栏通知图标 */
        public static int ic_stat_notification = 2131231297;
        public static int mengtao_rider = 2131231598;
        public static int splash = 2131232059;
        public static int splash_icon_blank = 2131232060;
    }
    public static final class id {
        private id() {}
        public static int mengtao_subtitle = 2131298213;
        public static int mengtao_title = 2131298214;
        public static int mengtao_track = 2131298215;
        public static int webview = 2131299869;
    }
    public static final class layout {
        private layout() {}
        public static int activity_loading = 2131492899;
        public static int activity_main = 2131492900;
        public static int capacitor_bridge_layout_main = 2131493054;
        public static int mengtao_delivery = 2131493356;
        public static int mengtao_delivery_compact = 2131493357;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623978;
        public static int ic_launcher_foreground = 2131623979;
        public static int ic_launcher_round = 2131623980;
    }
    public static final class raw {
        private raw() {}
        public static int push_jimu = 2131755013;
        public static int push_keai = 2131755014;
        public static int push_lailuo = 2131755015;
        public static int push_linggan = 2131755016;
        public static int push_qingcui = 2131755017;
        public static int push_system = 2131755018;
        public static int voice_call_connected = 2131755020;
        public static int voice_call_hangup = 2131755021;
        public static int voice_call_ringback = 2131755022;
        public static int voice_call_together_enter = 2131755023;
    }
    public static final class string {
        private string() {}
        public static int app_badge_unread_summary = 2131820685;
        public static int app_name = 2131820686;
        public static int custom_url_scheme = 2131820771;
        public static int gcm_defaultSenderId = 2131820814;
        public static int google_api_key = 2131820831;
        public static int google_app_id = 2131820832;
        public static int google_crash_reporting_api_key = 2131820833;
        public static int google_storage_bucket = 2131820834;
        public static int honor_push_app_id = 2131820845;
        public static int huawei_hms_client_appid = 2131820854;
        public static int huawei_push_app_id = 2131820855;
        public static int launcher_label = 2131820909;
        public static int notification_channel_badge_description = 2131821081;
        public static int notification_channel_badge_name = 2131821082;
        public static int notification_channel_business_description = 2131821083;
        public static int notification_channel_business_name = 2131821084;
        public static int package_name = 2131821096;
        public static int project_id = 2131821107;
        public static int voice_call_fgs_channel_description = 2131821382;
        public static int voice_call_fgs_channel_name = 2131821383;
        public static int voice_call_fgs_text = 2131821384;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131886094;
        public static int AppTheme_NoActionBar = 2131886095;
        public static int AppTheme_NoActionBarLaunch = 2131886096;
    }
    public static final class xml {
        private xml() {}
        public static int config = 2132017161;
        public static int file_paths = 2132017163;
    }
}
