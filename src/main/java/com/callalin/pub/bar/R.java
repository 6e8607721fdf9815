package com.callalin.pub.bar;

public final class R {
    public static final class attr {
        public static final int font = 2130903193;
        public static final int fontProviderAuthority = 2130903195;
        public static final int fontProviderCerts = 2130903196;
        public static final int fontProviderFetchStrategy = 2130903197;
        public static final int fontProviderFetchTimeout = 2130903198;
        public static final int fontProviderPackage = 2130903199;
        public static final int fontProviderQuery = 2130903200;
        public static final int fontStyle = 2130903201;
        public static final int fontWeight = 2130903203;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034228;
        public static final int notification_icon_bg_color = 2131034229;
        public static final int notification_material_background_media_default_color = 2131034230;
        public static final int primary_text_default_material_dark = 2131034261;
        public static final int ripple_material_light = 2131034266;
        public static final int secondary_text_default_material_dark = 2131034271;
        public static final int secondary_text_default_material_light = 2131034272;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099914;
        public static final int compat_button_inset_vertical_material = 2131099915;
        public static final int compat_button_padding_horizontal_material = 2131099916;
        public static final int compat_button_padding_vertical_material = 2131099917;
        public static final int compat_control_corner_material = 2131099918;
        public static final int notification_action_icon_size = 2131100108;
        public static final int notification_action_text_size = 2131100109;
        public static final int notification_big_circle_margin = 2131100110;
        public static final int notification_content_margin_start = 2131100111;
        public static final int notification_large_icon_height = 2131100112;
        public static final int notification_large_icon_width = 2131100113;
        public static final int notification_main_column_padding_top = 2131100114;
        public static final int notification_media_narrow_margin = 2131100115;
        public static final int notification_right_icon_size = 2131100116;
        public static final int notification_right_side_padding_top = 2131100117;
        public static final int notification_small_icon_background_padding = 2131100118;
        public static final int notification_small_icon_size_as_large = 2131100119;
        public static final int notification_subtext_size = 2131100120;
        public static final int notification_top_pad = 2131100121;
        public static final int notification_top_pad_large_text = 2131100122;
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165517;
        public static final int notification_bg = 2131165518;
        public static final int notification_bg_low = 2131165519;
        public static final int notification_bg_low_normal = 2131165520;
        public static final int notification_bg_low_pressed = 2131165521;
        public static final int notification_bg_normal = 2131165522;
        public static final int notification_bg_normal_pressed = 2131165523;
        public static final int notification_icon_background = 2131165524;
        public static final int notification_template_icon_bg = 2131165525;
        public static final int notification_template_icon_low_bg = 2131165526;
        public static final int notification_tile_bg = 2131165527;
        public static final int notify_panel_notification_icon_bg = 2131165528;
    }

    public static final class id {
        public static final int action0 = 2131230759;
        public static final int action_container = 2131230767;
        public static final int action_divider = 2131230769;
        public static final int action_image = 2131230770;
        public static final int action_text = 2131230776;
        public static final int actions = 2131230777;
        public static final int async = 2131230798;
        public static final int blocking = 2131230817;
        public static final int cancel_action = 2131230840;
        public static final int chronometer = 2131230847;
        public static final int end_padder = 2131230900;
        public static final int forever = 2131230910;
        public static final int icon = 2131230923;
        public static final int icon_group = 2131230924;
        public static final int info = 2131230930;
        public static final int italic = 2131230933;
        public static final int line1 = 2131230939;
        public static final int line3 = 2131230940;
        public static final int media_actions = 2131230958;
        public static final int normal = 2131231014;
        public static final int notification_background = 2131231015;
        public static final int notification_main_column = 2131231016;
        public static final int notification_main_column_container = 2131231017;
        public static final int right_icon = 2131231112;
        public static final int right_side = 2131231113;
        public static final int status_bar_latest_event_content = 2131231157;
        public static final int text = 2131231170;
        public static final int text2 = 2131231171;
        public static final int time = 2131231177;
        public static final int title = 2131231178;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131296259;
        public static final int google_play_services_version = 2131296264;
        public static final int status_bar_notification_info_maxnum = 2131296267;
    }

    public static final class layout {
        public static final int notification_action = 2131361834;
        public static final int notification_action_tombstone = 2131361835;
        public static final int notification_media_action = 2131361836;
        public static final int notification_media_cancel_action = 2131361837;
        public static final int notification_template_big_media = 2131361838;
        public static final int notification_template_big_media_custom = 2131361839;
        public static final int notification_template_big_media_narrow = 2131361840;
        public static final int notification_template_big_media_narrow_custom = 2131361841;
        public static final int notification_template_custom_big = 2131361842;
        public static final int notification_template_icon_group = 2131361843;
        public static final int notification_template_lines_media = 2131361844;
        public static final int notification_template_media = 2131361845;
        public static final int notification_template_media_custom = 2131361846;
        public static final int notification_template_part_chronometer = 2131361847;
        public static final int notification_template_part_time = 2131361848;
    }

    public static final class string {
        public static final int common_google_play_services_unknown_issue = 2131492930;
        public static final int status_bar_notification_info_overflow = 2131493395;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131558661;
        public static final int TextAppearance_Compat_Notification_Info = 2131558662;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131558663;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131558664;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131558665;
        public static final int TextAppearance_Compat_Notification_Media = 2131558666;
        public static final int TextAppearance_Compat_Notification_Time = 2131558667;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131558668;
        public static final int TextAppearance_Compat_Notification_Title = 2131558669;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131558670;
        public static final int Widget_Compat_NotificationActionContainer = 2131558787;
        public static final int Widget_Compat_NotificationActionText = 2131558788;
    }

    public static final class styleable {
        public static final int[] FontFamily = {2130903195, 2130903196, 2130903197, 2130903198, 2130903199, 2130903200};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903193, 2130903201, 2130903202, 2130903203, 2130903392};
    }
}
