package com.zalvezo.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int ic_launcher_background = 2131034168;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int ic_onglet_accueil = 2131165282;
        public static int ic_onglet_aide = 2131165283;
        public static int ic_onglet_bouclier = 2131165284;
        public static int ic_onglet_compte = 2131165285;
        public static int ic_onglet_eclair = 2131165286;
        public static int ic_onglet_groupe = 2131165287;
        public static int ic_onglet_liste = 2131165288;
        public static int ic_onglet_mallette = 2131165289;
        public static int ic_onglet_messages = 2131165290;
        public static int ic_onglet_plus = 2131165291;
        public static int ic_onglet_recherche = 2131165292;
        public static int ic_onglet_tableau = 2131165293;
        public static int splash = 2131165308;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int google_indisponible = 2131558437;
        public static int package_name = 2131558439;
        public static int pas_de_connexion = 2131558440;
        public static int telechargement = 2131558443;
        public static int title_activity_main = 2131558444;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int regles_sauvegarde = 2131755010;
    }
}
