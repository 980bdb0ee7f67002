package dev.nebula.galaxy;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static final int banner = 2131230900;
        public static final int brand = 2131230816;
        public static final int check = 2131230842;
        public static final int controls = 2131230824;
        public static final int game_note = 2131230913;
        public static final int game_picker = 2131230915;
        public static final int game_version = 2131230914;
        public static final int import_progress = 2131230904;
        public static final int key = 2131230865;
        public static final int options = 2131230919;
        public static final int play = 2131230911;
        public static final int scale = 2131230836;
        public static final int spin = 2131230859;
        public static final int unlink = 2131230909;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_main = 2131361818;
        public static final int activity_settings = 2131361819;
        public static final int activity_touch_layout = 2131361820;
    }

    public static final class menu {
        private menu() {}

        public static final int menu_main = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}

        public static final int check_storage = 2131755093;
        public static final int each_player_own_controller = 2131755094;
        public static final int import_unreadable = 2131755095;
        public static final int importing = 2131755096;
        public static final int install_no_storage = 2131755097;
        public static final int install_share_hint = 2131755098;
        public static final int install_wiimote_hotspot = 2131755099;
        public static final int then_open_galaxy = 2131755100;
        public static final int wiimote_let_in = 2131755101;
        public static final int wiimote_subtitle = 2131755102;
        public static final int wiimote_title = 2131755103;
    }
}
