package com.velrolor;

public final class R {

    private R() {
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131820544;
    }

    public static final class string {

        private string() {
        }

        public static int build_channel = 2132017269;
        public static int build_text = 2132017270;
        public static int build_title = 2132017271;
        public static int driver_close = 2132017434;
        public static int driver_error_intro = 2132017435;
        public static int driver_error_title = 2132017436;
        public static int driver_install = 2132017437;
        public static int driver_not_a_package = 2132017438;
        public static int driver_system = 2132017439;
        public static int shortcut_pick_driver = 2132018081;
        public static int shortcut_pick_driver_long = 2132018082;
        public static int shortcut_system_driver = 2132018083;
        public static int shortcut_system_driver_long = 2132018084;
        public static int shortcut_watch_map = 2132018085;
        public static int shortcut_watch_map_long = 2132018086;
    }
}
