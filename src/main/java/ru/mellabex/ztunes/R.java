package ru.mellabex.ztunes;

public final class R {
    private R() {
    }

    public static final class array {
        public static int bundled_libs = 2130771968;
        public static int load_local_libs = 2130771969;
        public static int qt_libs = 2130771970;

        private array() {
        }
    }

    public static final class drawable {
        public static int icon = 2131034118;

        private drawable() {
        }
    }

    public static final class string {
        public static int bundle_local_qt_libs = 2131296257;
        public static int fatal_error_msg = 2131296265;
        public static int system_libs_prefix = 2131296267;
        public static int use_local_qt_libs = 2131296268;

        private string() {
        }
    }

    public static final class xml {
        public static int qtprovider_paths = 2131492864;

        private xml() {
        }
    }
}
