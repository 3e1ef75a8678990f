package com.priveno.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034168;
        public static int miras_obsidian = 2131034181;

        private color() {}
    }

    public static final class drawable {
        public static int ic_boy_arctic_pro_fg = 2131165274;
        public static int ic_boy_crimson_street_fg = 2131165275;
        public static int ic_boy_hoodie_fg = 2131165276;
        public static int ic_boy_legend_gold_fg = 2131165277;
        public static int ic_boy_royal_emerald_fg = 2131165278;
        public static int ic_boy_scholar_fg = 2131165279;
        public static int ic_boy_street_fg = 2131165280;
        public static int ic_boy_tech_fg = 2131165281;
        public static int ic_boy_varsity_fg = 2131165282;
        public static int ic_default_fg = 2131165289;
        public static int ic_duo_fg = 2131165290;
        public static int ic_girl_crimson_gamer_fg = 2131165291;
        public static int ic_girl_curly_fg = 2131165292;
        public static int ic_girl_cyber_fg = 2131165293;
        public static int ic_girl_hijab_arctic_fg = 2131165294;
        public static int ic_girl_hijab_casual_fg = 2131165295;
        public static int ic_girl_hijab_emerald_fg = 2131165296;
        public static int ic_girl_hijab_fg = 2131165297;
        public static int ic_girl_legend_gold_fg = 2131165298;
        public static int ic_girl_ponytail_fg = 2131165299;
        public static int ic_launcher_background = 2131165300;
        public static int ic_launcher_bg = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int ic_stat_miras = 2131165303;
        public static int splash = 2131165319;
        public static int widget_bg = 2131165323;
        public static int widget_glow = 2131165324;

        private drawable() {}
    }

    public static final class id {
        public static int w_bar = 2131230911;
        public static int w_bubble = 2131230912;
        public static int w_me = 2131230913;
        public static int w_name = 2131230914;
        public static int w_partner = 2131230915;
        public static int w_pet = 2131230916;
        public static int w_root = 2131230917;
        public static int w_stats = 2131230918;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int miras_widget = 2131427362;
        public static int miras_widget_duo = 2131427363;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_boy_arctic_pro = 2131492864;
        public static int ic_boy_crimson_street = 2131492865;
        public static int ic_boy_hoodie = 2131492866;
        public static int ic_boy_legend_gold = 2131492867;
        public static int ic_boy_royal_emerald = 2131492868;
        public static int ic_boy_scholar = 2131492869;
        public static int ic_boy_street = 2131492870;
        public static int ic_boy_tech = 2131492871;
        public static int ic_boy_varsity = 2131492872;
        public static int ic_default = 2131492873;
        public static int ic_duo = 2131492874;
        public static int ic_girl_crimson_gamer = 2131492875;
        public static int ic_girl_curly = 2131492876;
        public static int ic_girl_cyber = 2131492877;
        public static int ic_girl_hijab = 2131492878;
        public static int ic_girl_hijab_arctic = 2131492879;
        public static int ic_girl_hijab_casual = 2131492880;
        public static int ic_girl_hijab_emerald = 2131492881;
        public static int ic_girl_legend_gold = 2131492882;
        public static int ic_girl_ponytail = 2131492883;
        public static int ic_launcher = 2131492884;
        public static int ic_launcher_foreground = 2131492885;
        public static int ic_launcher_round = 2131492886;

        private mipmap() {}
    }

    public static final class raw {
        public static int keep = 2131558400;
        public static int ring_bell = 2131558401;
        public static int ring_pulse = 2131558402;
        public static int ring_soft = 2131558403;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623972;
        public static int package_name = 2131623974;
        public static int title_activity_main = 2131623977;
        public static int widget_desc = 2131623978;
        public static int widget_empty = 2131623979;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        public static int miras_widget_info = 2131820546;

        private xml() {}
    }
}
