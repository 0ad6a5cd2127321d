package com.tordavia.mobile;

public final class R {
  private R() {}

  public static final class color {
    public static int tordavia_attention = 2131034155;
    public static int tordavia_attention_ink = 2131034156;
    public static int tordavia_attention_soft = 2131034157;
    public static int tordavia_brand = 2131034158;
    public static int tordavia_brand_cta = 2131034159;
    public static int tordavia_brand_deep = 2131034160;
    public static int tordavia_brand_pressed = 2131034161;
    public static int tordavia_brand_soft = 2131034162;
    public static int tordavia_brand_vibrant = 2131034163;
    public static int tordavia_error = 2131034164;
    public static int tordavia_error_soft = 2131034165;
    public static int tordavia_glass_light = 2131034166;
    public static int tordavia_glass_soft = 2131034167;
    public static int tordavia_glass_stroke = 2131034168;
    public static int tordavia_ink = 2131034169;
    public static int tordavia_line = 2131034170;
    public static int tordavia_line_strong = 2131034171;
    public static int tordavia_muted = 2131034172;
    public static int tordavia_paper = 2131034173;
    public static int tordavia_paper_gradient_end = 2131034174;
    public static int tordavia_paper_gradient_start = 2131034175;
    public static int tordavia_processing = 2131034176;
    public static int tordavia_processing_ink = 2131034177;
    public static int tordavia_processing_soft = 2131034178;
    public static int tordavia_purple = 2131034179;
    public static int tordavia_purple_soft = 2131034180;
    public static int tordavia_signal = 2131034181;
    public static int tordavia_signal_soft = 2131034182;
    public static int tordavia_status_pill_bg = 2131034183;
    public static int tordavia_status_pill_text = 2131034184;
    public static int tordavia_success = 2131034185;
    public static int tordavia_success_ink = 2131034186;
    public static int tordavia_success_soft = 2131034187;
    public static int tordavia_surface = 2131034188;
    public static int tordavia_surface_muted = 2131034189;
    public static int tordavia_surface_strong = 2131034190;
    public static int tordavia_warning = 2131034191;
    public static int zxing_possible_result_points = 2131034923;

    private color() {}
  }

  public static final class style {
    public static int BaseTordaViaSplashTheme = 2131886367;
    public static int BaseTordaViaTheme = 2131886368;
    public static int TordaVia = 2131886369;
    public static int TordaVia_BottomSheet = 2131886370;
    public static int TordaVia_BottomSheetDialog = 2131886371;
    public static int TordaVia_Button = 2131886372;
    public static int TordaVia_Button_Primary = 2131886373;
    public static int TordaVia_Button_Secondary = 2131886374;
    public static int TordaVia_Card = 2131886375;
    public static int TordaVia_Card_Elevated = 2131886376;
    public static int TordaVia_Card_Glass = 2131886377;
    public static int TordaVia_Input = 2131886378;
    public static int TordaVia_Text = 2131886379;
    public static int TordaVia_Text_Hero = 2131886380;
    public static int TordaVia_Text_Kicker = 2131886381;
    public static int TordaVia_Text_Muted = 2131886382;
    public static int TordaVia_Text_SectionTitle = 2131886383;
    public static int Theme_TordaVia = 2131886642;
    public static int Theme_TordaVia_Camera = 2131886643;
    public static int Theme_TordaVia_Splash = 2131886644;

    private style() {}
  }

  public static final class drawable {
    public static int bottom_nav_background = 2131165305;
    public static int button_primary = 2131165314;
    public static int button_secondary = 2131165315;
    public static int tordavia_launcher_foreground = 2131165316;
    public static int tordavia_launcher_monochrome = 2131165317;
    public static int tordavia_logo_text = 2131165318;
    public static int tordavia_splash_blank = 2131165319;
    public static int capture_button_background = 2131165320;
    public static int card_background = 2131165321;
    public static int device_card_background = 2131165327;
    public static int glass_card_background = 2131165328;
    public static int hero_card_gradient = 2131165329;
    public static int ic_action_delete = 2131165330;
    public static int ic_action_edit = 2131165331;
    public static int ic_action_export = 2131165332;
    public static int ic_action_refresh = 2131165333;
    public static int ic_action_share = 2131165334;
    public static int ic_action_undo = 2131165335;
    public static int ic_brand_handoff_cut = 2131165337;
    public static int ic_capture_close = 2131165344;
    public static int ic_capture_flash = 2131165345;
    public static int ic_capture_flash_off = 2131165346;
    public static int ic_capture_grid = 2131165347;
    public static int ic_capture_grid_off = 2131165348;
    public static int ic_capture_rotate = 2131165349;
    public static int ic_cellular_data = 2131165350;
    public static int ic_devices = 2131165353;
    public static int ic_devices_filled = 2131165354;
    public static int ic_files = 2131165355;
    public static int ic_files_filled = 2131165356;
    public static int ic_folder_outline = 2131165357;
    public static int ic_home = 2131165358;
    public static int ic_home_filled = 2131165359;
    public static int ic_launcher_background = 2131165361;
    public static int ic_qr_scan = 2131165369;
    public static int ic_settings = 2131165371;
    public static int ic_settings_filled = 2131165372;
    public static int ic_shield_check = 2131165373;
    public static int ic_theme_moon = 2131165374;
    public static int ic_theme_sun = 2131165375;
    public static int ic_wifi_warning = 2131165376;
    public static int image_card_background = 2131165377;
    public static int input_field_background = 2131165378;
    public static int menu_background = 2131165400;
    public static int overlay_background = 2131165452;
    public static int ripple_effect = 2131165453;
    public static int splash_bg_premium = 2131165454;
    public static int status_chip_autosync = 2131165455;
    public static int status_chip_connected = 2131165456;
    public static int status_chip_disconnected = 2131165457;
    public static int status_dot_connected = 2131165458;
    public static int status_dot_connecting = 2131165459;
    public static int status_dot_disconnected = 2131165460;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class id {
    public static int navigation_devices = 2131231029;
    public static int navigation_files = 2131231030;
    public static int navigation_home = 2131231032;
    public static int navigation_settings = 2131231033;
    public static int profile_name_input = 2131231080;

    private id() {}
  }

  public static final class menu {
    public static int bottom_nav_menu = 2131558400;

    private menu() {}
  }

  public static final class string {
    public static int app_company = 2131820572;
    public static int app_name = 2131820573;
    public static int app_website = 2131820575;

    private string() {}
  }

  public static final class xml {
    public static int file_paths = 2132017152;

    private xml() {}
  }
}
