package hu.sybeno.app;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 2131034179;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165311;
        public static int ic_launcher_background_karacsony = 2131165312;
        public static int ic_launcher_background_neon = 2131165313;
        public static int ic_launcher_background_oszi = 2131165314;
        public static int ic_launcher_background_pasztell = 2131165315;
        public static int ic_launcher_background_sotet = 2131165316;
        public static int ic_launcher_foreground = 2131165317;
        public static int ic_launcher_foreground_karacsony = 2131165318;
        public static int ic_launcher_foreground_neon = 2131165319;
        public static int ic_launcher_foreground_oszi = 2131165320;
        public static int ic_launcher_foreground_pasztell = 2131165321;
        public static int ic_launcher_foreground_sotet = 2131165322;
        public static int splash = 2131165340;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_karacsony = 2131492867;
        public static int ic_launcher_karacsony_round = 2131492868;
        public static int ic_launcher_kek = 2131492869;
        public static int ic_launcher_kek_background = 2131492870;
        public static int ic_launcher_kek_foreground = 2131492871;
        public static int ic_launcher_kek_round = 2131492872;
        public static int ic_launcher_lila = 2131492873;
        public static int ic_launcher_lila_background = 2131492874;
        public static int ic_launcher_lila_foreground = 2131492875;
        public static int ic_launcher_lila_round = 2131492876;
        public static int ic_launcher_neon = 2131492877;
        public static int ic_launcher_neon_round = 2131492878;
        public static int ic_launcher_oszi = 2131492879;
        public static int ic_launcher_oszi_round = 2131492880;
        public static int ic_launcher_pasztell = 2131492881;
        public static int ic_launcher_pasztell_round = 2131492882;
        public static int ic_launcher_round = 2131492883;
        public static int ic_launcher_rozsaszin = 2131492884;
        public static int ic_launcher_rozsaszin_background = 2131492885;
        public static int ic_launcher_rozsaszin_foreground = 2131492886;
        public static int ic_launcher_rozsaszin_round = 2131492887;
        public static int ic_launcher_sotet = 2131492888;
        public static int ic_launcher_sotet_round = 2131492889;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623966;
        public static int custom_url_scheme = 2131623992;
        public static int gcm_defaultSenderId = 2131623994;
        public static int google_api_key = 2131623995;
        public static int google_app_id = 2131623996;
        public static int google_crash_reporting_api_key = 2131623997;
        public static int google_storage_bucket = 2131623998;
        public static int package_name = 2131624000;
        public static int project_id = 2131624001;
        public static int title_activity_main = 2131624004;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;

        private xml() {
        }
    }

    private R() {
    }
}
