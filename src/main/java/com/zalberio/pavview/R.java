package com.zalberio.pavview;

public final class R {
    private R() {}

    public static final class anim {
        public static int pro_fade_in = 2130771993;
        public static int pro_fade_out = 2130771994;

        private anim() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131099712;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230895;
        public static int ic_launcher_foreground = 2131230896;
        public static int ic_menu_dashes = 2131230897;
        public static int ic_pro_volume = 2131230898;
        public static int pav_tv_logo = 2131230913;
        public static int pro_button_bg = 2131230914;
        public static int pro_button_bg_active = 2131230915;
        public static int pro_edit_bg = 2131230916;
        public static int pro_icon_background = 2131230917;
        public static int pro_menu_item_bg = 2131230918;
        public static int pro_panel_bg = 2131230919;
        public static int splash = 2131230920;
        public static int tv_banner = 2131230924;
        public static int tv_banner_pro = 2131230925;

        private drawable() {}
    }

    public static final class id {
        public static int native_player_view = 2131361963;
        public static int proAppContainer = 2131361975;
        public static int proBarTimer = 2131361976;
        public static int proBrandDivider = 2131361977;
        public static int proBrandLogo = 2131361978;
        public static int proExitNoButton = 2131361979;
        public static int proExitOverlay = 2131361980;
        public static int proExitYesButton = 2131361981;
        public static int proGridContainer = 2131361982;
        public static int proLoginButton = 2131361983;
        public static int proLoginContainer = 2131361984;
        public static int proLoginForm = 2131361985;
        public static int proLoginPanel = 2131361986;
        public static int proLoginSubtitle = 2131361987;
        public static int proLogoutButton = 2131361988;
        public static int proLogoutNoButton = 2131361989;
        public static int proLogoutOverlay = 2131361990;
        public static int proLogoutYesButton = 2131361991;
        public static int proPasswordInput = 2131361992;
        public static int proQrCode = 2131361993;
        public static int proQrHint = 2131361994;
        public static int proQrImage = 2131361995;
        public static int proQrPanel = 2131361996;
        public static int proRoot = 2131361997;
        public static int proScheduleButton = 2131361998;
        public static int proScheduleCard = 2131361999;
        public static int proScheduleDateLabel = 2131362000;
        public static int proScheduleList = 2131362001;
        public static int proScheduleOkButton = 2131362002;
        public static int proScheduleOverlay = 2131362003;
        public static int proScreen1Button = 2131362004;
        public static int proScreen2Button = 2131362005;
        public static int proScreen3Button = 2131362006;
        public static int proScreen4Button = 2131362007;
        public static int proSlotOverlay = 2131362008;
        public static int proSlotPlaceholder = 2131362009;
        public static int proSlotSpinner = 2131362010;
        public static int proSlotState = 2131362011;
        public static int proSlotTitle = 2131362012;
        public static int proSlotVideoView = 2131362013;
        public static int proSplash = 2131362014;
        public static int proSplashBtnA = 2131362015;
        public static int proSplashBtnB = 2131362016;
        public static int proSplashColumn = 2131362017;
        public static int proSplashError = 2131362018;
        public static int proSplashExit = 2131362019;
        public static int proSplashLoginError = 2131362020;
        public static int proSplashPrompt = 2131362021;
        public static int proSplashPromptSub = 2131362022;
        public static int proSplashPromptTitle = 2131362023;
        public static int proSplashRetry = 2131362024;
        public static int proSplashSpinner = 2131362025;
        public static int proStatusBar = 2131362026;
        public static int proTopBar = 2131362027;
        public static int proTopBarScroll = 2131362028;
        public static int proTopStrip = 2131362029;
        public static int proUpdateButton = 2131362030;
        public static int proUpdateCurrentVersion = 2131362031;
        public static int proUpdateOverlay = 2131362032;
        public static int proUpdateStatus = 2131362033;
        public static int proUpdateTargetVersion = 2131362034;
        public static int proUsernameInput = 2131362035;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int activity_pro = 2131558429;
        public static int native_player_surface = 2131558445;
        public static int pro_player_surface = 2131558462;
        public static int pro_player_texture = 2131558463;
        public static int view_pro_slot = 2131558469;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int custom_url_scheme = 2131755044;
        public static int package_name = 2131755100;
        public static int title_activity_main = 2131755103;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131820549;
        public static int AppTheme_NoActionBar = 2131820550;
        public static int AppTheme_NoActionBarLaunch = 2131820551;
        public static int AppTheme_Pro = 2131820552;
        public static int ProFadeDialog = 2131820758;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131951616;
        public static int file_paths = 2131951617;

        private xml() {}
    }
}
