package com.ralviza.mobile;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131099675;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2130968591;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131427331;
        public static int send_to_pc = 2131427429;
        public static int channel_sync = 2131427339;
        public static int control_service_name = 2131427361;
        public static int control_service_description = 2131427360;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131623936;
    }

    public static final class style {
        private style() {}
        public static int Theme_RalviZa = 2131492874;
        public static int Theme_RalviZa_Transparent = 2131492875;
    }
}
