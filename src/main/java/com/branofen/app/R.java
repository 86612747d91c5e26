package com.branofen.app;

public final class R {
    private R() {}

    public static final class id {
        public static int title = 2131362045;
        public static int eyebrow = 2131361935;
        public static int live_badge = 2131361959;
        public static int quality = 2131361985;
        public static int sources = 2131362010;
        public static int meta = 2131361964;

        public static int tabs = 2131362025;
        public static int grid = 2131361942;
        public static int loading = 2131361960;
        public static int status = 2131362018;
        public static int empty = 2131361879;
        public static int empty_sub = 2131361880;
        public static int btn_refresh = 2131361860;

        public static int player_view = 2131361981;
        public static int top_bar = 2131362050;
        public static int stream_chips = 2131362020;
        public static int player_title = 2131361980;
        public static int bottom_bar = 2131361859;
        public static int player_loading = 2131361978;
        public static int quality_badge = 2131361986;
        public static int player_status = 2131361979;
        public static int player_error = 2131361977;

        private id() {}
    }

    public static final class layout {
        public static int item_event = 2131558443;
        public static int activity_main = 2131558428;
        public static int activity_player = 2131558429;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {}
    }

    public static final class style {
        public static int Theme_Gameday = 2131820847;

        private style() {}
    }

    public static final class color {
        public static int bg = 2131099683;
        public static int surface = 2131099742;
        public static int surface_focus = 2131099743;
        public static int accent = 2131099673;
        public static int accent_dim = 2131099674;
        public static int live = 2131099712;
        public static int text = 2131099750;
        public static int text_dim = 2131099751;
        public static int ic_launcher_background = 2131099711;

        private color() {}
    }

    public static final class drawable {
        public static int scrim_top = 2131230913;
        public static int scrim_bottom = 2131230912;
        public static int card_bg = 2131230808;
        public static int chip_bg = 2131230809;
        public static int live_badge_bg = 2131230898;
        public static int banner = 2131230799;
        public static int tab_bg = 2131230914;
        public static int ic_launcher_foreground = 2131230897;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {}
    }
}
