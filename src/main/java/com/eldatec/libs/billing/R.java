package com.eldatec.libs.billing;

/**
 * Wrapper class for resources used in this module.
 */
public final class R {

    /**
     * Private constructor to prevent instantiation of this class.
     */
    private R() {
        //EMPTY
    }

    public static final class drawable {

        public static final int common_full_open_on_phone = 0x7f060053;

        public static final int common_google_signin_btn_icon_dark = 0x7f060054;

        public static final int common_google_signin_btn_icon_dark_focused = 0x7f060055;

        public static final int common_google_signin_btn_icon_dark_normal = 0x7f060056;

        public static final int common_google_signin_btn_icon_light = 0x7f060059;

        public static final int common_google_signin_btn_icon_light_focused = 0x7f06005a;

        public static final int common_google_signin_btn_icon_light_normal = 0x7f06005b;

        public static final int common_google_signin_btn_text_dark = 0x7f06005d;

        public static final int common_google_signin_btn_text_dark_focused = 0x7f06005e;

        public static final int common_google_signin_btn_text_dark_normal = 0x7f06005f;

        public static final int common_google_signin_btn_text_light = 0x7f060062;

        public static final int common_google_signin_btn_text_light_focused = 0x7f060063;

        public static final int common_google_signin_btn_text_light_normal = 0x7f060064;

        public static final int ic_launcher = 0x7f060069;

        private drawable() {

        }

    }

    public static final class string {

        public static final int app_name = 0x7f0b001f;

        public static final int common_google_play_services_enable_button = 0x7f0b0020;

        public static final int common_google_play_services_enable_text = 0x7f0b0021;

        public static final int common_google_play_services_enable_title = 0x7f0b0022;

        public static final int common_google_play_services_install_button = 0x7f0b0023;

        public static final int common_google_play_services_install_title = 0x7f0b0025;

        public static final int common_google_play_services_notification_ticker = 0x7f0b0027;

        public static final int common_google_play_services_unknown_issue = 0x7f0b0028;

        public static final int common_google_play_services_unsupported_text = 0x7f0b0029;

        public static final int common_google_play_services_update_button = 0x7f0b002a;

        public static final int common_google_play_services_update_text = 0x7f0b002b;

        public static final int common_google_play_services_update_title = 0x7f0b002c;

        public static final int common_google_play_services_updating_text = 0x7f0b002d;

        public static final int common_google_play_services_wear_update_text = 0x7f0b002e;

        public static final int common_open_on_phone = 0x7f0b002f;

        public static final int common_signin_button_text = 0x7f0b0030;

        public static final int common_signin_button_text_long = 0x7f0b0031;

        private string() {

        }

    }

    public static final class integer {

        public static final int google_play_services_version = 0x7f080004;

        private integer() {

        }

    }

    public static final class attr {

        public final static int adSize = 0x7f020022;

        public final static int adSizes = 0x7f020023;

        public final static int adUnitId = 0x7f020024;

        public final static int buttonSize = 0x7f020042;

        public final static int circleCrop = 0x7f02004f;

        public final static int colorScheme = 0x7f02005e;

        public final static int imageAspectRatio = 0x7f020099;

        public final static int imageAspectRatioAdjust = 0x7f02009a;

        public final static int scopeUris = 0x7f0200cb;

        private attr() {

        }

    }

    public static final class color {

        public final static int common_google_signin_btn_text_dark = 0x7f04002a;

        public final static int common_google_signin_btn_text_dark_default = 0x7f04002b;

        public final static int common_google_signin_btn_text_dark_disabled = 0x7f04002c;

        public final static int common_google_signin_btn_text_dark_focused = 0x7f04002d;

        public final static int common_google_signin_btn_text_dark_pressed = 0x7f04002e;

        public final static int common_google_signin_btn_text_light = 0x7f04002f;

        public final static int common_google_signin_btn_text_light_default = 0x7f040030;

        public final static int common_google_signin_btn_text_light_disabled = 0x7f040031;

        public final static int common_google_signin_btn_text_light_focused = 0x7f040032;

        public final static int common_google_signin_btn_text_light_pressed = 0x7f040033;

        private color() {

        }

    }

    public static final class styleable {

        public static final int[] AdsAttrs = {0x7f020022, 0x7f020023, 0x7f020024};

        public final static int AdsAttrs_adSize = 0x00000000;

        public final static int AdsAttrs_adSizes = 0x00000001;

        public final static int AdsAttrs_adUnitId = 0x00000002;

        public static final int[] LoadingImageView = {0x7f02004f, 0x7f020099, 0x7f02009a};

        public final static int LoadingImageView_circleCrop = 0x00000000;

        public final static int LoadingImageView_imageAspectRatio = 0x00000001;

        public final static int LoadingImageView_imageAspectRatioAdjust = 0x00000002;

        public static final int[] SignInButton = {0x7f020042, 0x7f02005e, 0x7f0200cb};

        public final static int SignInButton_buttonSize = 0x00000000;

        public final static int SignInButton_colorScheme = 0x00000001;

        public final static int SignInButton_scopeUris = 0x00000002;

        private styleable() {

        }

    }

    public static final class id {

        public static final int adjust_height = 0x7f07001b;

        public static final int adjust_width = 0x7f07001c;

        public static final int auto = 0x7f070020;

        public static final int dark = 0x7f07002d;

        public static final int icon_only = 0x7f07003b;

        public static final int light = 0x7f070041;

        public static final int none = 0x7f07004b;

        public static final int normal = 0x7f07004c;

        public static final int standard = 0x7f070071;

        public static final int wide = 0x7f070084;

        public static final int wrap_content = 0x7f070086;

        private id() {

        }

    }

    public static final class style {

        public static final int Theme_IAPTheme = 0x7f0c0120;

        private style() {

        }

    }
}
