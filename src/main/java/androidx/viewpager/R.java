package androidx.viewpager;

public final class R {

    private R() {}

    public static final class attr {
        public static int alpha;
        public static int font;
        public static int fontProviderAuthority;
        public static int fontProviderCerts;
        public static int fontProviderFetchStrategy;
        public static int fontProviderFetchTimeout;
        public static int fontProviderPackage;
        public static int fontProviderQuery;
        public static int fontStyle;
        public static int fontVariationSettings;
        public static int fontWeight;
        public static int ttcIndex;

        static {
            alpha = 0x7f02002a;
            font = 0x7f02008f;
            fontProviderAuthority = 0x7f020091;
            fontProviderCerts = 0x7f020092;
            fontProviderFetchStrategy = 0x7f020094;
            fontProviderFetchTimeout = 0x7f020095;
            fontProviderPackage = 0x7f020096;
            fontProviderQuery = 0x7f020097;
            fontStyle = 0x7f020099;
            fontVariationSettings = 0x7f02009a;
            fontWeight = 0x7f02009b;
            ttcIndex = 0x7f020144;
        }

        private attr() {}
    }

    public static final class color {
        public static int notification_action_color_filter;
        public static int notification_icon_bg_color;
        public static int ripple_material_light;
        public static int secondary_text_default_material_light;

        static {
            notification_action_color_filter = 0x7f040040;
            notification_icon_bg_color = 0x7f040041;
            ripple_material_light = 0x7f04004b;
            secondary_text_default_material_light = 0x7f04004d;
        }

        private color() {}
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material;
        public static int compat_button_inset_vertical_material;
        public static int compat_button_padding_horizontal_material;
        public static int compat_button_padding_vertical_material;
        public static int compat_control_corner_material;
        public static int compat_notification_large_icon_max_height;
        public static int compat_notification_large_icon_max_width;
        public static int notification_action_icon_size;
        public static int notification_action_text_size;
        public static int notification_big_circle_margin;
        public static int notification_content_margin_start;
        public static int notification_large_icon_height;
        public static int notification_large_icon_width;
        public static int notification_main_column_padding_top;
        public static int notification_media_narrow_margin;
        public static int notification_right_icon_size;
        public static int notification_right_side_padding_top;
        public static int notification_small_icon_background_padding;
        public static int notification_small_icon_size_as_large;
        public static int notification_subtext_size;
        public static int notification_top_pad;
        public static int notification_top_pad_large_text;

        static {
            compat_button_inset_horizontal_material = 0x7f05004e;
            compat_button_inset_vertical_material = 0x7f05004f;
            compat_button_padding_horizontal_material = 0x7f050050;
            compat_button_padding_vertical_material = 0x7f050051;
            compat_control_corner_material = 0x7f050052;
            compat_notification_large_icon_max_height = 0x7f050053;
            compat_notification_large_icon_max_width = 0x7f050054;
            notification_action_icon_size = 0x7f05005e;
            notification_action_text_size = 0x7f05005f;
            notification_big_circle_margin = 0x7f050060;
            notification_content_margin_start = 0x7f050061;
            notification_large_icon_height = 0x7f050062;
            notification_large_icon_width = 0x7f050063;
            notification_main_column_padding_top = 0x7f050064;
            notification_media_narrow_margin = 0x7f050065;
            notification_right_icon_size = 0x7f050066;
            notification_right_side_padding_top = 0x7f050067;
            notification_small_icon_background_padding = 0x7f050068;
            notification_small_icon_size_as_large = 0x7f050069;
            notification_subtext_size = 0x7f05006a;
            notification_top_pad = 0x7f05006b;
            notification_top_pad_large_text = 0x7f05006c;
        }

        private dimen() {}
    }

    public static final class drawable {
        public static int notification_action_background;
        public static int notification_bg;
        public static int notification_bg_low;
        public static int notification_bg_low_normal;
        public static int notification_bg_low_pressed;
        public static int notification_bg_normal;
        public static int notification_bg_normal_pressed;
        public static int notification_icon_background;
        public static int notification_template_icon_bg;
        public static int notification_template_icon_low_bg;
        public static int notification_tile_bg;
        public static int notify_panel_notification_icon_bg;

        static {
            notification_action_background = 0x7f060073;
            notification_bg = 0x7f060074;
            notification_bg_low = 0x7f060075;
            notification_bg_low_normal = 0x7f060076;
            notification_bg_low_pressed = 0x7f060077;
            notification_bg_normal = 0x7f060078;
            notification_bg_normal_pressed = 0x7f060079;
            notification_icon_background = 0x7f06007a;
            notification_template_icon_bg = 0x7f06007c;
            notification_template_icon_low_bg = 0x7f06007d;
            notification_tile_bg = 0x7f06007e;
            notify_panel_notification_icon_bg = 0x7f06007f;
        }

        private drawable() {}
    }

    public static final class id {
        public static int action_container;
        public static int action_divider;
        public static int action_image;
        public static int action_text;
        public static int actions;
        public static int async;
        public static int blocking;
        public static int chronometer;
        public static int forever;
        public static int icon;
        public static int icon_group;
        public static int info;
        public static int italic;
        public static int line1;
        public static int line3;
        public static int normal;
        public static int notification_background;
        public static int notification_main_column;
        public static int notification_main_column_container;
        public static int right_icon;
        public static int right_side;
        public static int tag_transition_group;
        public static int tag_unhandled_key_event_manager;
        public static int tag_unhandled_key_listeners;
        public static int text;
        public static int text2;
        public static int time;
        public static int title;

        static {
            action_container = 0x7f07002e;
            action_divider = 0x7f070030;
            action_image = 0x7f070031;
            action_text = 0x7f070037;
            actions = 0x7f070038;
            async = 0x7f070043;
            blocking = 0x7f070046;
            chronometer = 0x7f07004d;
            forever = 0x7f070068;
            icon = 0x7f070071;
            icon_group = 0x7f070072;
            info = 0x7f070075;
            italic = 0x7f070078;
            line1 = 0x7f07007a;
            line3 = 0x7f07007b;
            normal = 0x7f070086;
            notification_background = 0x7f070087;
            notification_main_column = 0x7f070088;
            notification_main_column_container = 0x7f070089;
            right_icon = 0x7f070094;
            right_side = 0x7f070095;
            tag_transition_group = 0x7f0700c0;
            tag_unhandled_key_event_manager = 0x7f0700c1;
            tag_unhandled_key_listeners = 0x7f0700c2;
            text = 0x7f0700c4;
            text2 = 0x7f0700c5;
            time = 0x7f0700c8;
            title = 0x7f0700c9;
        }

        private id() {}
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum;

        static {
            status_bar_notification_info_maxnum = 0x7f080005;
        }

        private integer() {}
    }

    public static final class layout {
        public static int notification_action;
        public static int notification_action_tombstone;
        public static int notification_template_custom_big;
        public static int notification_template_icon_group;
        public static int notification_template_part_chronometer;
        public static int notification_template_part_time;

        static {
            notification_action = 0x7f0a001f;
            notification_action_tombstone = 0x7f0a0020;
            notification_template_custom_big = 0x7f0a0021;
            notification_template_icon_group = 0x7f0a0022;
            notification_template_part_chronometer = 0x7f0a0023;
            notification_template_part_time = 0x7f0a0024;
        }

        private layout() {}
    }

    public static final class string {
        public static int status_bar_notification_info_overflow;

        static {
            status_bar_notification_info_overflow = 0x7f0c0079;
        }

        private string() {}
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification;
        public static int TextAppearance_Compat_Notification_Info;
        public static int TextAppearance_Compat_Notification_Line2;
        public static int TextAppearance_Compat_Notification_Time;
        public static int TextAppearance_Compat_Notification_Title;
        public static int Widget_Compat_NotificationActionContainer;
        public static int Widget_Compat_NotificationActionText;

        static {
            TextAppearance_Compat_Notification = 0x7f0d00f0;
            TextAppearance_Compat_Notification_Info = 0x7f0d00f1;
            TextAppearance_Compat_Notification_Line2 = 0x7f0d00f2;
            TextAppearance_Compat_Notification_Time = 0x7f0d00f3;
            TextAppearance_Compat_Notification_Title = 0x7f0d00f4;
            Widget_Compat_NotificationActionContainer = 0x7f0d0160;
            Widget_Compat_NotificationActionText = 0x7f0d0161;
        }

        private style() {}
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha;
        public static int ColorStateListItem_android_alpha;
        public static int ColorStateListItem_android_color;
        public static int ColorStateListItem_android_lStar;
        public static int ColorStateListItem_lStar;
        public static int FontFamilyFont_android_font;
        public static int FontFamilyFont_android_fontStyle;
        public static int FontFamilyFont_android_fontVariationSettings;
        public static int FontFamilyFont_android_fontWeight;
        public static int FontFamilyFont_android_ttcIndex;
        public static int FontFamilyFont_font;
        public static int FontFamilyFont_fontStyle;
        public static int FontFamilyFont_fontVariationSettings;
        public static int FontFamilyFont_fontWeight;
        public static int FontFamilyFont_ttcIndex;
        public static int FontFamily_fontProviderAuthority;
        public static int FontFamily_fontProviderCerts;
        public static int FontFamily_fontProviderFallbackQuery;
        public static int FontFamily_fontProviderFetchStrategy;
        public static int FontFamily_fontProviderFetchTimeout;
        public static int FontFamily_fontProviderPackage;
        public static int FontFamily_fontProviderQuery;
        public static int FontFamily_fontProviderSystemFontFamily;
        public static int GradientColorItem_android_color;
        public static int GradientColorItem_android_offset;
        public static int GradientColor_android_centerColor;
        public static int GradientColor_android_centerX;
        public static int GradientColor_android_centerY;
        public static int GradientColor_android_endColor;
        public static int GradientColor_android_endX;
        public static int GradientColor_android_endY;
        public static int GradientColor_android_gradientRadius;
        public static int GradientColor_android_startColor;
        public static int GradientColor_android_startX;
        public static int GradientColor_android_startY;
        public static int GradientColor_android_tileMode;
        public static int GradientColor_android_type;
        public static int[] ColorStateListItem;
        public static int[] FontFamily;
        public static int[] FontFamilyFont;
        public static int[] GradientColor;
        public static int[] GradientColorItem;

        static {
            int[] r0 = new int[5];
            r0[0] = 0x10101a5;
            r0[1] = 0x101031f;
            r0[2] = 0x1010647;
            r0[3] = 0x7f02002a;
            r0[4] = 0x7f0200ae;
            ColorStateListItem = r0;
            ColorStateListItem_android_color = 0x00000000;
            ColorStateListItem_android_alpha = 0x00000001;
            ColorStateListItem_android_lStar = 0x00000002;
            ColorStateListItem_alpha = 0x00000003;
            ColorStateListItem_lStar = 0x00000004;
            r0 = new int[8];
            r0[0] = 0x7f020091;
            r0[1] = 0x7f020092;
            r0[2] = 0x7f020093;
            r0[3] = 0x7f020094;
            r0[4] = 0x7f020095;
            r0[5] = 0x7f020096;
            r0[6] = 0x7f020097;
            r0[7] = 0x7f020098;
            FontFamily = r0;
            FontFamily_fontProviderAuthority = 0x00000000;
            FontFamily_fontProviderCerts = 0x00000001;
            FontFamily_fontProviderFallbackQuery = 0x00000002;
            FontFamily_fontProviderFetchStrategy = 0x00000003;
            FontFamily_fontProviderFetchTimeout = 0x00000004;
            FontFamily_fontProviderPackage = 0x00000005;
            FontFamily_fontProviderQuery = 0x00000006;
            FontFamily_fontProviderSystemFontFamily = 0x00000007;
            r0 = new int[10];
            r0[0] = 0x1010532;
            r0[1] = 0x1010533;
            r0[2] = 0x101053f;
            r0[3] = 0x101056f;
            r0[4] = 0x1010570;
            r0[5] = 0x7f02008f;
            r0[6] = 0x7f020099;
            r0[7] = 0x7f02009a;
            r0[8] = 0x7f02009b;
            r0[9] = 0x7f020144;
            FontFamilyFont = r0;
            FontFamilyFont_android_font = 0x00000000;
            FontFamilyFont_android_fontWeight = 0x00000001;
            FontFamilyFont_android_fontStyle = 0x00000002;
            FontFamilyFont_android_ttcIndex = 0x00000003;
            FontFamilyFont_android_fontVariationSettings = 0x00000004;
            FontFamilyFont_font = 0x00000005;
            FontFamilyFont_fontStyle = 0x00000006;
            FontFamilyFont_fontVariationSettings = 0x00000007;
            FontFamilyFont_fontWeight = 0x00000008;
            FontFamilyFont_ttcIndex = 0x00000009;
            r0 = new int[12];
            r0[0] = 0x101019d;
            r0[1] = 0x101019e;
            r0[2] = 0x10101a1;
            r0[3] = 0x10101a2;
            r0[4] = 0x10101a3;
            r0[5] = 0x10101a4;
            r0[6] = 0x1010201;
            r0[7] = 0x101020b;
            r0[8] = 0x1010510;
            r0[9] = 0x1010511;
            r0[10] = 0x1010512;
            r0[11] = 0x1010513;
            GradientColor = r0;
            GradientColor_android_startColor = 0x00000000;
            GradientColor_android_endColor = 0x00000001;
            GradientColor_android_type = 0x00000002;
            GradientColor_android_centerX = 0x00000003;
            GradientColor_android_centerY = 0x00000004;
            GradientColor_android_gradientRadius = 0x00000005;
            GradientColor_android_tileMode = 0x00000006;
            GradientColor_android_centerColor = 0x00000007;
            GradientColor_android_startX = 0x00000008;
            GradientColor_android_startY = 0x00000009;
            GradientColor_android_endX = 0x0000000a;
            GradientColor_android_endY = 0x0000000b;
            r0 = new int[2];
            r0[0] = 0x10101a5;
            r0[1] = 0x1010514;
            GradientColorItem = r0;
            GradientColorItem_android_color = 0x00000000;
            GradientColorItem_android_offset = 0x00000001;
        }

        private styleable() {}
    }
}
