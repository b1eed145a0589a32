package galnofen.android.flurry;

public final class R {
    public static final class attr {
        public static final int buttonSize = 2130772411;
        public static final int circleCrop = 2130772318;
        public static final int colorScheme = 2130772412;
        public static final int imageAspectRatio = 2130772317;
        public static final int imageAspectRatioAdjust = 2130772316;
        public static final int scopeUris = 2130772413;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131624047;
        public static final int common_google_signin_btn_text_dark_default = 2131623937;
        public static final int common_google_signin_btn_text_dark_disabled = 2131623938;
        public static final int common_google_signin_btn_text_dark_focused = 2131623939;
        public static final int common_google_signin_btn_text_dark_pressed = 2131623940;
        public static final int common_google_signin_btn_text_light = 2131624048;
        public static final int common_google_signin_btn_text_light_default = 2131623941;
        public static final int common_google_signin_btn_text_light_disabled = 2131623942;
        public static final int common_google_signin_btn_text_light_focused = 2131623943;
        public static final int common_google_signin_btn_text_light_pressed = 2131623944;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837592;
        public static final int common_google_signin_btn_icon_dark = 2130837593;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837594;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837595;
        public static final int common_google_signin_btn_icon_light = 2130837598;
        public static final int common_google_signin_btn_icon_light_focused = 2130837599;
        public static final int common_google_signin_btn_icon_light_normal = 2130837600;
        public static final int common_google_signin_btn_text_dark = 2130837602;
        public static final int common_google_signin_btn_text_dark_focused = 2130837603;
        public static final int common_google_signin_btn_text_dark_normal = 2130837604;
        public static final int common_google_signin_btn_text_light = 2130837607;
        public static final int common_google_signin_btn_text_light_focused = 2130837608;
        public static final int common_google_signin_btn_text_light_normal = 2130837609;
    }

    public static final class id {
        public static final int adjust_height = 2131755102;
        public static final int adjust_width = 2131755103;
        public static final int auto = 2131755076;
        public static final int dark = 2131755118;
        public static final int icon_only = 2131755115;
        public static final int light = 2131755119;
        public static final int none = 2131755053;
        public static final int standard = 2131755116;
        public static final int wide = 2131755117;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131558407;
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131296275;
        public static final int common_google_play_services_enable_text = 2131296276;
        public static final int common_google_play_services_enable_title = 2131296277;
        public static final int common_google_play_services_install_button = 2131296278;
        public static final int common_google_play_services_install_text = 2131296279;
        public static final int common_google_play_services_install_title = 2131296280;
        public static final int common_google_play_services_notification_ticker = 2131296281;
        public static final int common_google_play_services_unknown_issue = 2131296282;
        public static final int common_google_play_services_unsupported_text = 2131296283;
        public static final int common_google_play_services_update_button = 2131296284;
        public static final int common_google_play_services_update_text = 2131296285;
        public static final int common_google_play_services_update_title = 2131296286;
        public static final int common_google_play_services_updating_text = 2131296287;
        public static final int common_google_play_services_wear_update_text = 2131296288;
        public static final int common_open_on_phone = 2131296289;
        public static final int common_signin_button_text = 2131296290;
        public static final int common_signin_button_text_long = 2131296291;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = new int[] { 2130772316, 2130772317, 2130772318 };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = new int[] { 2130772411, 2130772412, 2130772413 };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
