package com.obredex.homenet;

public final class R {

    public static final class drawable {
        public static final int ic_bell = 0x7f010002;
        public static final int ic_block = 0x7f010003;
        public static final int ic_chart = 0x7f010004;
        public static final int ic_devices = 0x7f010005;
        public static final int ic_launcher = 0x7f010006;
        public static final int ic_launcher_background = 0x7f010007;
        public static final int ic_launcher_bg_grad0 = 0x7f010000;
        public static final int ic_launcher_foreground = 0x7f010008;
        public static final int ic_launcher_grad0 = 0x7f010001;
        public static final int ic_log = 0x7f010009;
        public static final int ic_router = 0x7f01000a;
        public static final int ic_settings = 0x7f01000b;
    }

    public static final class id {
        public static final int w_count = 0x7f020000;
        public static final int w_lock = 0x7f020001;
        public static final int w_open = 0x7f020002;
    }

    public static final class layout {
        public static final int widget = 0x7f030000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
        public static final int ic_launcher_round = 0x7f040001;
    }

    public static final class raw {
        public static final int alert_chime = 0x7f050000;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
    }

    public static final class xml {
        public static final int widget_info = 0x7f070000;
    }
}
