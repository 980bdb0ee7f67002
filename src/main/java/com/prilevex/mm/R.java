package com.prilevex.mm;

public final class R {
    private R(){}

    public static final class drawable {
        private drawable(){}

        public static int ic_button = 2131230906;
        public static int ic_launcher_background = 2131230926;
        public static int ic_launcher_foreground = 2131230927;
        public static int ic_rectangular_button = 2131230941;
        public static int ic_stick = 2131230949;
        public static int ic_trigger_button_left = 2131230950;
        public static int ic_trigger_button_right = 2131230951;
        public static int ic_cross = 2131230916;
        public static int ic_show = 2131230948;
    }

    public static final class mipmap {
        private mipmap(){}

        public static int ic_launcher = 2131820544;
        public static int ic_launcher_round = 2131820546;
        public static int ic_launcher_foreground = 2131820545;
    }

    public static final class id {
        private id(){}

        public static int action_button_cluster = 2131427397;
        public static int button_group = 2131427509;
        public static int buttonA = 2131427483;
        public static int buttonB = 2131427484;
        public static int buttonX = 2131427495;
        public static int buttonY = 2131427496;
        public static int buttonStart = 2131427493;
        public static int buttonBack = 2131427485;
        public static int buttonLB = 2131427490;
        public static int buttonZL = 2131427498;
        public static int buttonRB = 2131427492;
        public static int buttonZR = 2131427499;
        public static int buttonToggle = 2131427494;
        public static int buttonDpadUp = 2131427489;
        public static int buttonDpadDown = 2131427486;
        public static int buttonDpadLeft = 2131427487;
        public static int buttonDpadRight = 2131427488;
        public static int left_screen_area = 2131427850;
        public static int left_joystick = 2131427848;
        public static int left_joystick_knob = 2131427849;
        public static int left_touch_end = 2131427851;
        public static int right_screen_area = 2131428072;
        public static int right_touch_start = 2131428074;
        public static int imageView = 2131427760;
    }

    public static final class color {
        private color(){}

        public static int colorPrimary = 2131099699;
        public static int colorPrimaryDark = 2131099700;
        public static int colorAccent = 2131099698;
        public static int ic_launcher_background = 2131099805;
    }

    public static final class string {
        private string(){}

        public static int app_name = 2132017223;
    }

    public static final class style {
        private style(){}

        public static int AppTheme = 2132082699;
    }

    public static final class layout {
        private layout(){}

        public static int touchcontrol_overlay = 2131624183;
    }
}
