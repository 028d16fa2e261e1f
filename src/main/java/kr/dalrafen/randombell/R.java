package kr.dalrafen.randombell;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f030013;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f05001e;
        public static int ic_stat_note = 0x7f05001f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class string {
        private string() {}
        public static int admob_banner_id = 0x7f0a0000;
        public static int app_name = 0x7f0a0002;
    }

    public static final class style {
        private style() {}
        public static int Theme_RandomBell = 0x7f0b0009;
    }
}
