package com.obvara.baridbankmobile;

public final class R {
    private R() {
    }

    public static final class color {
        public static int cdv_splashscreen_background = 2131099704;
        public static int ic_launcher_background = 2131099778;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230919;
        public static int ic_launcher_foreground = 2131230920;
        public static int icon = 2131230929;
        public static int icone = 2131230931;
        public static int splash = 2131231037;
        public static int splashscreen = 2131231038;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558431;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_background = 2131689473;
        public static int ic_launcher_foreground = 2131689474;
        public static int ic_launcher_round = 2131689475;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131951644;
        public static int custom_url_scheme = 2131951695;
        public static int gcm_defaultSenderId = 2131951727;
        public static int google_api_key = 2131951731;
        public static int google_app_id = 2131951732;
        public static int google_crash_reporting_api_key = 2131951733;
        public static int google_storage_bucket = 2131951734;
        public static int package_name = 2131951913;
        public static int project_id = 2131951921;
        public static int title_activity_main = 2131951944;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2132017163;
        public static int AppTheme_NoActionBar = 2132017165;
        public static int AppTheme_NoActionBarLaunch = 2132017166;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2132148224;
        public static int file_paths = 2132148226;

        private xml() {
        }
    }
}
