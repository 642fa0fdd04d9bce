package com.galnovia.kws;

public final class R {
    private R() {}

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_fg = 0x7f030001;

        private mipmap() {}
    }

    public static final class drawable {
        public static final int ic_launcher_bg = 0x7f020000;

        private drawable() {}
    }

    public static final class style {
        public static final int KwsTheme = 0x7f040000;

        private style() {}
    }

    public static final class color {
        public static final int kws_bg = 0x7f010000;

        private color() {}
    }
}
