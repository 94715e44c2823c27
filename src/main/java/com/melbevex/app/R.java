package com.melbevex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f050043;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070076;
        public static int ic_launcher_background = 0x7f070075;
        public static int splash = 0x7f070085;

        public static int wbg_kaaba      = 0x7f07008e;
        public static int wbg_nabawi     = 0x7f07008f;
        public static int wbg_silhouette = 0x7f070092;
        public static int wbg_sea        = 0x7f070091;
        public static int wbg_interior   = 0x7f07008d;
        public static int wbg_night      = 0x7f070090;
        public static int w_none         = 0x7f070089;
        public static int w_pill_on      = 0x7f07008a;
        public static int w_scrim_dark   = 0x7f07008b;
        public static int w_scrim_photo  = 0x7f07008c;
        public static int widget_bg      = 0x7f070093;
        private drawable() {}
    }

    public static final class id {
        public static int w_root   = 0x7f0800d8;
        public static int w_img    = 0x7f0800d5;
        public static int w_scrim  = 0x7f0800d9;
        public static int w_name   = 0x7f0800d7;
        public static int w_city   = 0x7f0800d3;
        public static int w_hijri  = 0x7f0800d4;
        public static int w_chrono = 0x7f0800d2;
        public static int w_lbl    = 0x7f0800d6;
        public static int pc0 = 0x7f08007d, pc1 = 0x7f08007e, pc2 = 0x7f08007f, pc3 = 0x7f080080, pc4 = 0x7f080081;
        public static int pn0 = 0x7f080082, pn1 = 0x7f080083, pn2 = 0x7f080084, pn3 = 0x7f080085, pn4 = 0x7f080086;
        public static int pt0 = 0x7f080089, pt1 = 0x7f08008a, pt2 = 0x7f08008b, pt3 = 0x7f08008c, pt4 = 0x7f08008d;
        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class string {
        public static int package_name = 0x7f0d0037;
        public static int custom_url_scheme = 0x7f0d0036;
        public static int app_name = 0x7f0d001c;
        public static int title_activity_main = 0x7f0d003a;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
        private style() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int widget_melbevex = 0x7f0b002b;
        public static int widget_melbevex_compact = 0x7f0b002c;
        private layout() {}
    }

    public static final class xml {
        public static int config = 0x7f100000;
        public static int file_paths = 0x7f100001;
        public static int widget_melbevex_info = 0x7f100002;
        private xml() {}
    }
}
