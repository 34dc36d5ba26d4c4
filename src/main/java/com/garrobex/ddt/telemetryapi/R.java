package com.garrobex.ddt.telemetryapi;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int font = 0x7f040101;
    public static final int fontProviderAuthority = 0x7f040104;
    public static final int fontProviderCerts = 0x7f040105;
    public static final int fontProviderFetchStrategy = 0x7f040106;
    public static final int fontProviderFetchTimeout = 0x7f040107;
    public static final int fontProviderPackage = 0x7f040108;
    public static final int fontProviderQuery = 0x7f040109;
    public static final int fontStyle = 0x7f04010a;
    public static final int fontWeight = 0x7f04010c;
  }

  public static final class bool {
    private bool() {}

    public static final int abc_action_bar_embed_tabs = 0x7f050000;
  }

  public static final class color {
    private color() {}

    public static final int notification_action_color_filter = 0x7f06016b;
    public static final int notification_icon_bg_color = 0x7f06016c;
    public static final int primary_text_default_material_dark = 0x7f060179;
    public static final int ripple_material_light = 0x7f060180;
    public static final int secondary_text_default_material_dark = 0x7f060181;
    public static final int secondary_text_default_material_light = 0x7f060182;
  }

  public static final class dimen {
    private dimen() {}

    public static final int compat_button_inset_horizontal_material = 0x7f07005b;
    public static final int compat_button_inset_vertical_material = 0x7f07005c;
    public static final int compat_button_padding_horizontal_material = 0x7f07005d;
    public static final int compat_button_padding_vertical_material = 0x7f07005e;
    public static final int compat_control_corner_material = 0x7f07005f;
    public static final int notification_action_icon_size = 0x7f070134;
    public static final int notification_action_text_size = 0x7f070135;
    public static final int notification_big_circle_margin = 0x7f070136;
    public static final int notification_content_margin_start = 0x7f070137;
    public static final int notification_large_icon_height = 0x7f070138;
    public static final int notification_large_icon_width = 0x7f070139;
    public static final int notification_main_column_padding_top = 0x7f07013a;
    public static final int notification_media_narrow_margin = 0x7f07013b;
    public static final int notification_right_icon_size = 0x7f07013c;
    public static final int notification_right_side_padding_top = 0x7f07013d;
    public static final int notification_small_icon_background_padding = 0x7f07013e;
    public static final int notification_small_icon_size_as_large = 0x7f07013f;
    public static final int notification_subtext_size = 0x7f070140;
    public static final int notification_top_pad = 0x7f070141;
    public static final int notification_top_pad_large_text = 0x7f070142;
  }

  public static final class drawable {
    private drawable() {}

    public static final int notification_action_background = 0x7f0801c3;
    public static final int notification_bg = 0x7f0801c4;
    public static final int notification_bg_low = 0x7f0801c5;
    public static final int notification_bg_low_normal = 0x7f0801c6;
    public static final int notification_bg_low_pressed = 0x7f0801c7;
    public static final int notification_bg_normal = 0x7f0801c8;
    public static final int notification_bg_normal_pressed = 0x7f0801c9;
    public static final int notification_icon_background = 0x7f0801ca;
    public static final int notification_template_icon_bg = 0x7f0801cb;
    public static final int notification_template_icon_low_bg = 0x7f0801cc;
    public static final int notification_tile_bg = 0x7f0801cd;
    public static final int notify_panel_notification_icon_bg = 0x7f0801ce;
  }

  public static final class id {
    private id() {}

    public static final int action_container = 0x7f0a001c;
    public static final int action_divider = 0x7f0a001e;
    public static final int action_image = 0x7f0a001f;
    public static final int action_text = 0x7f0a0025;
    public static final int actions = 0x7f0a0026;
    public static final int async = 0x7f0a0046;
    public static final int blocking = 0x7f0a004f;
    public static final int chronometer = 0x7f0a0061;
    public static final int forever = 0x7f0a00cd;
    public static final int icon = 0x7f0a00e0;
    public static final int icon_group = 0x7f0a00e1;
    public static final int info = 0x7f0a00e7;
    public static final int italic = 0x7f0a00f3;
    public static final int line1 = 0x7f0a0106;
    public static final int line3 = 0x7f0a0107;
    public static final int normal = 0x7f0a012a;
    public static final int notification_background = 0x7f0a012b;
    public static final int notification_main_column = 0x7f0a012c;
    public static final int notification_main_column_container = 0x7f0a012d;
    public static final int right_icon = 0x7f0a015c;
    public static final int right_side = 0x7f0a015d;
    public static final int text = 0x7f0a01bc;
    public static final int text2 = 0x7f0a01bd;
    public static final int time = 0x7f0a01d1;
    public static final int title = 0x7f0a01d2;
  }

  public static final class integer {
    private integer() {}

    public static final int cancel_button_image_alpha = 0x7f0b0004;
    public static final int status_bar_notification_info_maxnum = 0x7f0b00a6;
  }

  public static final class layout {
    private layout() {}

    public static final int notification_action = 0x7f0d0054;
    public static final int notification_action_tombstone = 0x7f0d0055;
    public static final int notification_template_custom_big = 0x7f0d0056;
    public static final int notification_template_icon_group = 0x7f0d0057;
    public static final int notification_template_part_chronometer = 0x7f0d0058;
    public static final int notification_template_part_time = 0x7f0d0059;
  }

  public static final class string {
    private string() {}

    public static final int status_bar_notification_info_overflow = 0x7f120631;
  }

  public static final class style {
    private style() {}

    public static final int Widget_Compat_NotificationActionContainer = 0x7f130221;
    public static final int Widget_Compat_NotificationActionText = 0x7f130222;
    public static final int TextAppearance_Compat_Notification = 0x7f13016f;
    public static final int TextAppearance_Compat_Notification_Info = 0x7f130170;
    public static final int TextAppearance_Compat_Notification_Line2 = 0x7f130171;
    public static final int TextAppearance_Compat_Notification_Time = 0x7f130172;
    public static final int TextAppearance_Compat_Notification_Title = 0x7f130173;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] FontFamily = { 0x7f040104, 0x7f040105, 0x7f040106, 0x7f040107, 0x7f040108, 0x7f040109 };
    public static final int FontFamily_fontProviderAuthority = 0x0000;
    public static final int FontFamily_fontProviderCerts = 0x0001;
    public static final int FontFamily_fontProviderFetchStrategy = 0x0002;
    public static final int FontFamily_fontProviderFetchTimeout = 0x0003;
    public static final int FontFamily_fontProviderPackage = 0x0004;
    public static final int FontFamily_fontProviderQuery = 0x0005;
    public static final int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f040101, 0x7f04010a, 0x7f04010b, 0x7f04010c, 0x7f040307 };
    public static final int FontFamilyFont_android_font = 0x0000;
    public static final int FontFamilyFont_android_fontStyle = 0x0002;
    public static final int FontFamilyFont_android_fontVariationSettings = 0x0004;
    public static final int FontFamilyFont_android_fontWeight = 0x0001;
    public static final int FontFamilyFont_android_ttcIndex = 0x0003;
    public static final int FontFamilyFont_font = 0x0005;
    public static final int FontFamilyFont_fontStyle = 0x0006;
    public static final int FontFamilyFont_fontVariationSettings = 0x0007;
    public static final int FontFamilyFont_fontWeight = 0x0008;
    public static final int FontFamilyFont_ttcIndex = 0x0009;
  }
}
