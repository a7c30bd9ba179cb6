package com.fenraro.tv;

/**
 * Resource identifiers for the app's resources.
 */
public final class R {
    private R() {}

    /** Style resource IDs. */
    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f040000;
    }
    /** Color resource IDs. */
    public static final class color {
        private color() {}

        public static int background = 0x7f010000;
    }

    /** String resource IDs. */
    public static final class string {
        public static int address = 0x7f030000;

        public static int allow_overlay = 0x7f030001;

        public static int app_name = 0x7f030002;

        public static int bigger = 0x7f030003;

        public static int calibration = 0x7f030004;

        public static int calibration_value = 0x7f030005;

        public static int down = 0x7f030006;

        public static int forget = 0x7f030007;

        public static int no_network = 0x7f030008;

        public static int notice_channel = 0x7f030009;

        public static int notice_text = 0x7f03000a;

        public static int or_code = 0x7f03000b;

        public static int permission_hidden = 0x7f03000c;

        public static int phone_connected = 0x7f03000d;

        public static int phone_none = 0x7f03000e;

        public static int scan = 0x7f03000f;

        public static int smaller = 0x7f030010;

        public static int status_failed = 0x7f030011;

        public static int status_needs_permission = 0x7f030012;

        public static int status_ready = 0x7f030013;

        public static int status_starting = 0x7f030014;

        public static int tagline = 0x7f030015;

        public static int test = 0x7f030016;

        public static int test_hint = 0x7f030017;

        public static int test_line = 0x7f030018;

        public static int up = 0x7f030019;

        private string() {}
    }

    /** Drawable resource IDs. */
    public static final class drawable {
        private drawable() {}

        public static int banner = 0x7f020000;

        public static int icon = 0x7f020001;
    }
}
