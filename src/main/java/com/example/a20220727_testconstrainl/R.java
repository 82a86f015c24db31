package com.example.a20220727_testconstrainl;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static final int black = 0x7f050021;

        public static final int purple_200 = 0x7f05024e;

        public static final int purple_500 = 0x7f05024f;

        public static final int purple_700 = 0x7f050250;

        public static final int teal_200 = 0x7f05025d;

        public static final int teal_700 = 0x7f05025e;

        public static final int white = 0x7f050261;
    }

    public static final class drawable {

        private drawable() {}

        public static final int ic_launcher_background = 0x7f070083;

        public static final int ic_launcher_foreground = 0x7f070084;

        public static final int icon_home = 0x7f07008c;

        public static final int icon_module = 0x7f07008d;

        public static final int nfc_black = 0x7f0700c6;

        public static final int nfc_red = 0x7f0700c7;

        public static final int nfc_white = 0x7f0700c8;

        public static final int nfc_yellow = 0x7f0700c9;
    }

    public static final class id {

        private id() {}

        public static final int bb_a1 = 0x7f080059;

        public static final int bb_a2 = 0x7f08005a;

        public static final int bm_i1 = 0x7f08005f;

        public static final int bm_i2 = 0x7f080060;

        public static final int bottomMenuLayout = 0x7f080062;

        public static final int bottomNavBurger = 0x7f080063;

        public static final int bottomNavItems = 0x7f080064;

        public static final int progressBar = 0x7f080155;

        public static final int swipeRefreshLayout = 0x7f08019f;

        public static final int tb_m1 = 0x7f0801ae;

        public static final int tb_m2 = 0x7f0801af;

        public static final int tm_nfc = 0x7f0801c4;

        public static final int tm_other = 0x7f0801c5;

        public static final int tm_wifi = 0x7f0801c6;

        public static final int topHeaderAndNavItems = 0x7f0801c9;

        public static final int topHomeBtn = 0x7f0801ca;

        public static final int topMenuLayout = 0x7f0801cb;

        public static final int topModuleIcon = 0x7f0801cc;

        public static final int topModuleIconMenuItem = 0x7f0801cd;

        public static final int topNavBurger = 0x7f0801ce;

        public static final int webView = 0x7f0801e7;
    }

    public static final class layout {

        private layout() {}

        public static final int activity_main = 0x7f0b001c;
    }

    public static final class menu {

        private menu() {}

        public static final int bottom_burger_menu = 0x7f0d0000;

        public static final int bottom_item_menu = 0x7f0d0001;

        public static final int top_burger_menu = 0x7f0d0002;

        public static final int top_home_btn = 0x7f0d0003;

        public static final int top_item_menu = 0x7f0d0004;

        public static final int top_module_icon = 0x7f0d0005;
    }

    public static final class mipmap {

        private mipmap() {}

        public static final int ic_launcher = 0x7f0e0000;

        public static final int ic_launcher_round = 0x7f0e0001;
    }

    public static final class string {

        private string() {}

        public static final int app_name = 0x7f11001c;
    }

    public static final class style {

        private style() {}

        public static final int Theme_20220727_TestConstrainL = 0x7f1201e5;
    }

    public static final class xml {

        private xml() {}

        public static final int backup_rules = 0x7f140000;

        public static final int data_extraction_rules = 0x7f140001;

        public static final int nfc_tech_filter = 0x7f140002;
    }
}
