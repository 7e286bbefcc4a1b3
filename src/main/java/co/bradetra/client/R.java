package co.bradetra.client;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_safe_driver = 0x7f04000e;
        public static int logo = 0x7f04000f;
    }

    public static final class raw {
        private raw() {}
        public static int alarm = 0x7f080000;
    }

    public static final class color {
        private color() {}
        public static int safe_green = 0x7f020007;
        public static int safe_black = 0x7f020006;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090003;
    }

    public static final class style {
        private style() {}
        public static int Theme_BradeTraClient = 0x7f0a000a;
    }
}
