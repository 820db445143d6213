package com.dalsalia;

public final class R {
    private R() {}

    public static final class id {
        public static int btnSave = 0x7f080058;
        public static int btnToggle = 0x7f080059;
        public static int etIp1 = 0x7f08009f;
        public static int etIp2 = 0x7f0800a0;
        public static int etIp3 = 0x7f0800a1;
        public static int etPsk = 0x7f0800a2;
        public static int switchHidden = 0x7f080189;
        public static int tvIpLabel1 = 0x7f0801bb;
        public static int tvIpLabel2 = 0x7f0801bc;
        public static int tvIpLabel3 = 0x7f0801bd;
        public static int tvLastUpdate = 0x7f0801be;
        public static int tvStatus1 = 0x7f0801bf;
        public static int tvStatus2 = 0x7f0801c0;
        public static int tvStatus3 = 0x7f0801c1;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int btn_disable_monitoring = 0x7f0e0024;
        public static int btn_enable_monitoring = 0x7f0e0025;
        public static int btn_save_settings = 0x7f0e0026;
        public static int header_title = 0x7f0e0037;
        public static int hint_ip1 = 0x7f0e0039;
        public static int hint_ip2 = 0x7f0e003a;
        public static int hint_ip3 = 0x7f0e003b;
        public static int hint_psk = 0x7f0e003c;
        public static int label_hidden_on_boot = 0x7f0e003f;
        public static int last_checked_prefix = 0x7f0e0040;
        public static int section_configuration = 0x7f0e00ae;
        public static int status_dash = 0x7f0e00b2;
        public static int status_not_configured = 0x7f0e00b3;
        public static int status_not_yet_checked = 0x7f0e00b4;
        public static int toast_enter_ip = 0x7f0e00b5;
        public static int toast_hidden_mode_off = 0x7f0e00b6;
        public static int toast_hidden_mode_on = 0x7f0e00b7;
        public static int toast_monitoring_disabled = 0x7f0e00b8;
        public static int toast_monitoring_enabled = 0x7f0e00b9;
        public static int toast_save_failed = 0x7f0e00ba;
        public static int toast_settings_saved = 0x7f0e00bb;
        public static int tv_label_1 = 0x7f0e00bc;
        public static int tv_label_2 = 0x7f0e00bd;
        public static int tv_label_3 = 0x7f0e00be;

        private string() {}
    }
}
