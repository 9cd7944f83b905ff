package br.com.norlalio.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131755038;
        public static int title_activity_main = 2131755434;
        public static int package_name = 2131755207;
        public static int custom_url_scheme = 2131755077;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165358;
        public static int ic_launcher_foreground = 2131165359;
        public static int ic_stat_mpl = 2131165369;
        public static int splash = 2131165448;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int card_overlay = 2131427360;
    }

    /** Widgets referenciados a partir de código (ex.: findViewById). */
    public static final class id {
        private id() {}
        public static int card_widget = 2131230877;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623938;
        public static int ic_launcher_foreground = 2131623937;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820557;
        public static int AppTheme_NoActionBarLaunch = 2131820558;
        /** Tema do painel do cartão. */
        public static int AppTheme_Card = 2131820556;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034225;
        public static int mpl_accent = 2131034996;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131951616;
        public static int file_paths = 2131951617;
    }
}
