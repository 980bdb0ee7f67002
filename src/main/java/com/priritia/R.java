package com.priritia;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int shortcut_pick_driver = 0x7f1403a1;
        public static int shortcut_pick_driver_long = 0x7f1403a2;
        public static int shortcut_system_driver = 0x7f1403a3;
        public static int shortcut_system_driver_long = 0x7f1403a4;
        public static int driver_not_a_package = 0x7f14011e;
        public static int driver_close = 0x7f14011a;
        public static int driver_install = 0x7f14011d;
        public static int driver_system = 0x7f14011f;
        public static int driver_error_title = 0x7f14011c;
        public static int driver_error_intro = 0x7f14011b;
        public static int build_channel = 0x7f140075;
        public static int build_title = 0x7f140077;
        public static int build_text = 0x7f140076;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f110000;
    }
}
