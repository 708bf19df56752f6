package com.misanor.userapp;

public final class R {

    public static final class color {
        public static int colorPrimary = 2131099719;
        public static int colorPrimaryDark = 2131099720;
        public static int iconBackground = 2131099830;
        public static int splashscreen_background = 2131100583;

        private color() {
        }
    }

    public static final class drawable {
        public static int assets_images_force_update_header = 2131230858;
        public static int assets_images_movaticgo_golocationbanner = 2131230859;
        public static int assets_images_movaticgo_goplaceholder = 2131230860;
        public static int assets_images_movaticgo_locationpins_bikelocker = 2131230861;
        public static int assets_images_movaticgo_locationpins_dualsystemelectricbike = 2131230862;
        public static int assets_images_movaticgo_locationpins_dualsystempedalbike = 2131230863;
        public static int assets_images_movaticgo_locationpins_electricbike = 2131230864;
        public static int assets_images_movaticgo_locationpins_kayak = 2131230865;
        public static int assets_images_movaticgo_locationpins_parkinggreentemplate = 2131230866;
        public static int assets_images_movaticgo_locationpins_pedalbike = 2131230867;
        public static int assets_images_movaticgo_locationpins_recreationallocker = 2131230868;
        public static int assets_images_movaticgo_locationpins_scooterv2 = 2131230869;
        public static int assets_images_recomended_update_header = 2131230870;
        public static int assets_images_rentfun_hull_kayak = 2131230871;
        public static int assets_images_rentfun_hull_kayak_sm = 2131230872;
        public static int assets_images_rentfun_shield = 2131230873;
        public static int ic_launcher_background = 2131231011;
        public static int node_modules_exporouter_assets_error = 2131231086;
        public static int node_modules_exporouter_assets_file = 2131231087;
        public static int node_modules_exporouter_assets_forward = 2131231088;
        public static int node_modules_exporouter_assets_pkg = 2131231089;
        public static int node_modules_exporouter_assets_sitemap = 2131231090;
        public static int node_modules_exporouter_assets_unmatched = 2131231091;
        public static int node_modules_reactnavigation_elements_lib_commonjs_assets_backicon = 2131231092;
        public static int node_modules_reactnavigation_elements_lib_commonjs_assets_backiconmask = 2131231093;
        public static int node_modules_reactnavigation_elements_lib_commonjs_assets_clearicon = 2131231094;
        public static int node_modules_reactnavigation_elements_lib_commonjs_assets_closeicon = 2131231095;
        public static int node_modules_reactnavigation_elements_lib_commonjs_assets_searchicon = 2131231096;
        public static int node_modules_storybook_addonondevicecontrols_dist_components_colorpicker_resources_colorcircle = 2131231097;
        public static int node_modules_storybook_addonondevicecontrols_dist_components_colorpicker_resources_hsv_triangle_mask = 2131231098;
        public static int package_assets_img_axav1_bike1 = 2131231112;
        public static int package_assets_img_axav1_bike2 = 2131231113;
        public static int package_assets_img_axav1_ringlock = 2131231114;
        public static int package_assets_img_axav2_axa_locking_tutorial = 2131231115;
        public static int package_assets_img_axav2_axa_unlocking_tutorial = 2131231116;
        public static int package_assets_img_axav2_cablelockv2 = 2131231117;
        public static int package_assets_img_bike1 = 2131231118;
        public static int package_assets_img_bike2 = 2131231119;
        public static int package_assets_img_bike3 = 2131231120;
        public static int package_assets_img_door1 = 2131231121;
        public static int package_assets_img_door2 = 2131231122;
        public static int package_assets_img_door3 = 2131231123;
        public static int package_assets_img_go1 = 2131231124;
        public static int package_assets_img_go2 = 2131231125;
        public static int package_assets_img_go3 = 2131231126;
        public static int package_assets_img_go4 = 2131231127;
        public static int package_assets_img_go_go1 = 2131231128;
        public static int package_assets_img_go_go2 = 2131231129;
        public static int package_assets_img_go_go3 = 2131231130;
        public static int package_assets_img_go_gomini = 2131231131;
        public static int package_assets_img_img = 2131231132;
        public static int package_assets_img_kayak1 = 2131231133;
        public static int package_assets_img_kayak2 = 2131231134;
        public static int package_assets_img_kayak3 = 2131231135;
        public static int package_assets_img_kayak_camera_instruction = 2131231136;
        public static int package_assets_img_kayak_hulk_check = 2131231137;
        public static int package_assets_img_kayaklocking = 2131231138;
        public static int package_assets_img_kayakunlocking = 2131231139;
        public static int package_assets_img_kingmeter_kingmeter_unlocking_tutorial = 2131231140;
        public static int package_assets_img_kingmeter_racklock = 2131231141;
        public static int package_assets_img_lawngame1 = 2131231142;
        public static int package_assets_img_lawngames_lawngamesissue = 2131231143;
        public static int package_assets_img_locationpermission_locationcheck = 2131231144;
        public static int package_assets_img_loginscreen = 2131231145;
        public static int package_assets_img_membership_discount = 2131231146;
        public static int package_assets_img_membership_freetime = 2131231147;
        public static int package_assets_img_membership_moneyoff = 2131231148;
        public static int package_assets_img_membership_nobase = 2131231149;
        public static int package_assets_img_misanor_bikeendrentalcamera = 2131231150;
        public static int package_assets_img_misanor_ebikebikeendingearlygif = 2131231151;
        public static int package_assets_img_misanor_pedalbikeendingearlygif = 2131231152;
        public static int package_assets_img_omni_omniinstruction = 2131231153;
        public static int package_assets_img_omni_ringlockomninocable = 2131231154;
        public static int package_assets_img_omni_ringlockomninocableezgifcomresize = 2131231155;
        public static int package_assets_img_onbikelock_obikelock = 2131231156;
        public static int package_assets_img_padlock_padlock = 2131231157;
        public static int package_assets_img_rental1 = 2131231158;
        public static int package_assets_img_rental2 = 2131231159;
        public static int package_assets_img_swing_img = 2131231160;
        public static int package_assets_img_thandle_thandle = 2131231161;
        public static int rn_edit_text_material = 2131231171;
        public static int splashscreen_logo = 2131231173;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427400;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int assets_fonts_montserrat = 2131886080;
        public static int assets_fonts_montserratbold = 2131886081;
        public static int assets_fonts_montserratmedium = 2131886082;
        public static int assets_fonts_montserratmediumitalic = 2131886083;
        public static int assets_fonts_montserratregular = 2131886084;
        public static int assets_fonts_montserratsemibold = 2131886085;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131886087;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131886088;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131886089;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131886090;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131886091;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131886092;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131886093;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131886094;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131886095;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131886096;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131886097;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131886098;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131886099;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131886100;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131886101;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131886102;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131886103;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131886104;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131886105;
        public static int node_modules_tamagui_fontinter_otf_interbold = 2131886106;
        public static int node_modules_tamagui_fontinter_otf_intermedium = 2131886107;
        public static int package_assets_img_amex = 2131886108;
        public static int package_assets_img_discover = 2131886109;
        public static int package_assets_img_mastercard = 2131886110;
        public static int package_assets_img_unionpay = 2131886111;
        public static int package_assets_img_visa = 2131886112;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131951647;
        public static int default_web_client_id = 2131951727;
        public static int expo_runtime_version = 2131951789;
        public static int expo_splash_screen_resize_mode = 2131951790;
        public static int expo_splash_screen_status_bar_translucent = 2131951791;
        public static int expo_system_ui_user_interface_style = 2131951792;
        public static int gcm_defaultSenderId = 2131951808;
        public static int google_api_key = 2131951812;
        public static int google_app_id = 2131951813;
        public static int google_crash_reporting_api_key = 2131951814;
        public static int google_storage_bucket = 2131951815;
        public static int project_id = 2131951953;
        public static int transistorsoft_license = 2131952459;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2132017165;
        public static int ResetEditText = 2132017535;
        public static int Theme_App_SplashScreen = 2132017799;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2132148231;

        private xml() {
        }
    }

    private R() {
    }
}
