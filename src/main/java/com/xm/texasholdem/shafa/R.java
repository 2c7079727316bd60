package com.xm.texasholdem.shafa;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int game_anim_lalian = 2130837504;
        public static final int icon = 2130837505;
        public static final int load_progress_1 = 2130837506;
        public static final int load_progress_2 = 2130837507;
        public static final int load_progressbar = 2130837508;
        public static final int loading_bg = 2130837509;
        public static final int textloading_style = 2130837510;
        public static final int wait = 2130837511;
    }

    public static final class id {
        public static final int FrameLayout1 = 2131034116;
        public static final int imageView1 = 2131034117;
        public static final int image_view = 2131034115;
        public static final int image_view1 = 2131034121;
        public static final int layout_loading_pro = 2131034128;
        public static final int progressBar = 2131034125;
        public static final int progressBarLoading = 2131034113;
        public static final int surface = 2131034120;
        public static final int textViewLoading = 2131034114;
        public static final int textViewURL = 2131034112;
        public static final int textView_left = 2131034130;
        public static final int textView_loading = 2131034119;
        public static final int textView_tips = 2131034131;
        public static final int text_count = 2131034129;
        public static final int text_loading = 2131034124;
        public static final int text_percent = 2131034126;
        public static final int webView = 2131034118;
        public static final int webView1 = 2131034127;
        public static final int xmprogressbar_background = 2131034122;
        public static final int xmprogressbar_foreground = 2131034123;
    }

    public static final class layout {
        public static final int activity_download = 2130903040;
        public static final int image_view = 2130903041;
        public static final int loading_activity = 2130903042;
        public static final int maintain_layer = 2130903043;
        public static final int mediaplayer = 2130903044;
        public static final int view_xmprogressbar = 2130903045;
        public static final int xm_loading = 2130903046;
        public static final int xm_upgrade = 2130903047;
    }

    public static final class string {
        public static final int app_name = 2130968584;
        public static final int channel_appid = 2130968590;
        public static final int channel_appkey = 2130968591;
        public static final int channel_id = 2130968583;
        public static final int channel_name = 2130968582;
        public static final int channel_respath = 2130968577;
        public static final int channel_secretkey = 2130968592;
        public static final int device_imei = 2130968586;
        public static final int device_mac_e = 2130968587;
        public static final int device_mac_w = 2130968588;
        public static final int is_auto_update = 2130968579;
        public static final int is_get_mac = 2130968578;
        public static final int is_have_yidong_pay = 2130968580;
        public static final int is_new_pay = 2130968581;
        public static final int pay_is_by_zhifubao = 2130968576;
        public static final int platform = 2130968585;
        public static final int server_id = 2130968593;
        public static final int str_continue = 2130968606;
        public static final int str_download = 2130968605;
        public static final int str_download_fail = 2130968600;
        public static final int str_download_in_app_store = 2130968604;
        public static final int str_error = 2130968597;
        public static final int str_exit_tip = 2130968595;
        public static final int str_exit_tip1 = 2130968596;
        public static final int str_loading = 2130968610;
        public static final int str_maintain = 2130968607;
        public static final int str_maintain1 = 2130968609;
        public static final int str_net_error = 2130968599;
        public static final int str_new_apk_for_chose = 2130968602;
        public static final int str_new_apk_in_store = 2130968601;
        public static final int str_new_apk_in_store_for_chose = 2130968603;
        public static final int str_new_version_title = 2130968598;
        public static final int str_tip = 2130968594;
        public static final int str_wifi_download = 2130968608;
        public static final int ximihudongmodel = 2130968589;
    }
}
