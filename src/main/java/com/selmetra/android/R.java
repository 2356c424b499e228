package com.selmetra.android;

public final class R {
  private R() {}

  public static final class color {
    public static final int ic_launcher_background = 0x7f030016;

    private color() {}
  }

  public static final class drawable {
    public static final int arrow_back = 0x7f050001;

    public static final int arrow_left_circle = 0x7f050002;

    public static final int arrow_right_circle = 0x7f050003;

    public static final int arrow_selector_tool = 0x7f050004;

    public static final int black_screen = 0x7f050005;

    public static final int bluetooth_disabled = 0x7f050006;

    public static final int brightness_medium = 0x7f050007;

    public static final int build = 0x7f050008;

    public static final int check_circle = 0x7f050009;

    public static final int dashboard_customize = 0x7f05001f;

    public static final int device_hub = 0x7f050020;

    public static final int error = 0x7f050021;

    public static final int help = 0x7f050075;

    public static final int icon = 0x7f05007c;

    public static final int language = 0x7f05007e;

    public static final int laser_pointer = 0x7f05007f;

    public static final int mail = 0x7f050080;

    public static final int play_arrow = 0x7f05008e;

    public static final int skip_previous = 0x7f05008f;

    public static final int smartphone = 0x7f050090;

    public static final int smartphone_volume_buttons = 0x7f050091;

    public static final int speaker_notes = 0x7f050092;

    public static final int speaker_notes_off = 0x7f050093;

    public static final int star = 0x7f050094;

    public static final int stop = 0x7f050095;

    public static final int text_decrease = 0x7f050096;

    public static final int text_increase = 0x7f050097;

    public static final int text_insert_top = 0x7f050098;

    public static final int vibration = 0x7f050099;

    public static final int white_screen = 0x7f05009a;

    private drawable() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0a0000;

    public static final int ic_launcher_foreground = 0x7f0a0001;

    public static final int ic_launcher_round = 0x7f0a0002;

    private mipmap() {}
  }

  public static final class string {
    public static final int about = 0x7f0d0012;

    public static final int adjust = 0x7f0d0000;

    public static final int adjust_brightness = 0x7f0d0001;

    public static final int app_name = 0x7f0d0003;

    public static final int apply_system_design = 0x7f0d0004;

    public static final int auto_switch_notes = 0x7f0d0005;

    public static final int bluetooth_gps_disabled_description = 0x7f0d0006;

    public static final int bluetooth_gps_disabled_title = 0x7f0d0007;

    public static final int bluetooth_off_description = 0x7f0d0008;

    public static final int bluetooth_off_title = 0x7f0d0009;

    public static final int bluetooth_permission_description = 0x7f0d000a;

    public static final int bluetooth_permission_title = 0x7f0d000b;

    public static final int bluetooth_register_failed_description = 0x7f0d000c;

    public static final int bluetooth_register_failed_title = 0x7f0d000d;

    public static final int brightness_feature_description = 0x7f0d000e;

    public static final int brightness_feature_title = 0x7f0d000f;

    public static final int button_feature_description = 0x7f0d0010;

    public static final int button_feature_title = 0x7f0d0011;

    public static final int cancel = 0x7f0d0019;

    public static final int change_background = 0x7f0d001a;

    public static final int choose_mail_client = 0x7f0d001b;

    public static final int computer_shown_unknown = 0x7f0d0030;

    public static final int computer_system = 0x7f0d0031;

    public static final int connect = 0x7f0d0032;

    public static final int connecting = 0x7f0d0033;

    public static final int connection_failed_description = 0x7f0d0034;

    public static final int connection_failed_title = 0x7f0d0035;

    public static final int connection_rejected_description = 0x7f0d0036;

    public static final int connection_rejected_title = 0x7f0d0037;

    public static final int contact_support = 0x7f0d0038;

    public static final int current_color = 0x7f0d0039;

    public static final int customization = 0x7f0d0013;

    public static final int customize_explanation = 0x7f0d003a;

    public static final int customize_feature_description = 0x7f0d003b;

    public static final int customize_feature_title = 0x7f0d003c;

    public static final int customize_presentation_page = 0x7f0d003d;

    public static final int dark_design = 0x7f0d003e;

    public static final int design = 0x7f0d0041;

    public static final int developed_by = 0x7f0d0042;

    public static final int device_name = 0x7f0d0043;

    public static final int disconnect = 0x7f0d0044;

    public static final int disconnect_description = 0x7f0d0045;

    public static final int disconnect_title = 0x7f0d0046;

    public static final int disconnected_description = 0x7f0d0047;

    public static final int disconnected_title = 0x7f0d0048;

    public static final int display = 0x7f0d0049;

    public static final int distance_notice = 0x7f0d004a;

    public static final int done = 0x7f0d004b;

    public static final int enable_laserpointer = 0x7f0d004d;

    public static final int error_characteristics_not_found = 0x7f0d004e;

    public static final int error_desktop_data_empty = 0x7f0d004f;

    public static final int error_not_ppt_destop = 0x7f0d0050;

    public static final int error_occured = 0x7f0d0051;

    public static final int error_service_not_found = 0x7f0d0052;

    public static final int error_write_characteristic_null = 0x7f0d0053;

    public static final int feedback_shortcut_description = 0x7f0d0088;

    public static final int feedback_shortcut_title = 0x7f0d0089;

    public static final int feedback_shortcut_unavailable = 0x7f0d008a;

    public static final int feedback_support = 0x7f0d008b;

    public static final int general = 0x7f0d008c;

    public static final int gps_off_description = 0x7f0d008d;

    public static final int gps_off_title = 0x7f0d008e;

    public static final int gps_permission_description = 0x7f0d008f;

    public static final int gps_permission_title = 0x7f0d0090;

    public static final int grant_permission = 0x7f0d0091;

    public static final int guide1_description_macos1 = 0x7f0d0092;

    public static final int guide1_description_macos2 = 0x7f0d0093;

    public static final int guide1_description_windows1 = 0x7f0d0094;

    public static final int guide1_description_windows2 = 0x7f0d0095;

    public static final int guide1_title = 0x7f0d0096;

    public static final int guide2_3_description = 0x7f0d0097;

    public static final int guide2_3_title = 0x7f0d0098;

    public static final int guide2mac_description = 0x7f0d0099;

    public static final int guide2mac_title = 0x7f0d009a;

    public static final int guide3_4_description = 0x7f0d009b;

    public static final int guide3_4_title = 0x7f0d009c;

    public static final int haptic_feedback = 0x7f0d009d;

    public static final int internet_failed_description = 0x7f0d00a0;

    public static final int internet_failed_title = 0x7f0d00a1;

    public static final int keep_screen_active = 0x7f0d00a2;

    public static final int kiosk_mode = 0x7f0d0014;

    public static final int language = 0x7f0d00a3;

    public static final int leave_review = 0x7f0d00a4;

    public static final int light_design = 0x7f0d00a5;

    public static final int loading = 0x7f0d00a6;

    public static final int low_battery = 0x7f0d00a7;

    public static final int mail_diagnostic = 0x7f0d00e1;

    public static final int mail_messsage = 0x7f0d00e2;

    public static final int mouse_click_guide = 0x7f0d00e3;

    public static final int mouse_feature_description = 0x7f0d00e4;

    public static final int mouse_feature_title = 0x7f0d00e5;

    public static final int notes_feature_description = 0x7f0d00e8;

    public static final int notes_feature_title = 0x7f0d00e9;

    public static final int ok = 0x7f0d00ea;

    public static final int outdated_description = 0x7f0d00eb;

    public static final int outdated_title = 0x7f0d00ec;

    public static final int presentation = 0x7f0d00ed;

    public static final int presenter_notes_here = 0x7f0d00ee;

    public static final int pro_features_title = 0x7f0d00ef;

    public static final int pro_purchased = 0x7f0d00f0;

    public static final int pro_required_description = 0x7f0d00f1;

    public static final int pro_required_title = 0x7f0d00f2;

    public static final int pro_version = 0x7f0d00f3;

    public static final int proversion_tips = 0x7f0d00f4;

    public static final int purchase_failed_description = 0x7f0d00f5;

    public static final int purchase_pro = 0x7f0d00f6;

    public static final int purchase_successful_description = 0x7f0d00f7;

    public static final int purchase_successful_title = 0x7f0d00f8;

    public static final int reset = 0x7f0d0017;

    public static final int reset_customize_buttons_page = 0x7f0d0018;

    public static final int restore = 0x7f0d00fb;

    public static final int restore_failed_description = 0x7f0d00fc;

    public static final int restore_successful_description = 0x7f0d00fd;

    public static final int restore_successful_title = 0x7f0d00fe;

    public static final int search_computer_description1 = 0x7f0d00ff;

    public static final int search_computer_description2 = 0x7f0d0100;

    public static final int search_computer_description_name = 0x7f0d0101;

    public static final int search_computer_title = 0x7f0d0102;

    public static final int select_color = 0x7f0d0103;

    public static final int select_device = 0x7f0d0104;

    public static final int settings = 0x7f0d0106;

    public static final int setup_computer = 0x7f0d0107;

    public static final int share_link = 0x7f0d0108;

    public static final int start_from_beginning = 0x7f0d0109;

    public static final int step_distance = 0x7f0d010e;

    public static final int tips = 0x7f0d0112;

    public static final int tips_title = 0x7f0d0113;

    public static final int try_again = 0x7f0d0116;

    public static final int unknown = 0x7f0d0117;

    public static final int use_color = 0x7f0d0118;

    public static final int use_volume_buttons = 0x7f0d0119;

    public static final int write_permission_description = 0x7f0d011a;

    public static final int write_permission_title = 0x7f0d011b;

    private string() {}
  }

  public static final class style {
    public static final int Theme_SelmeTra = 0x7f0e0036;

    public static final int Theme_SelmeTra_SplashScreen = 0x7f0e0037;

    private style() {}
  }

  public static final class xml {
    public static final int shortcuts = 0x7f100001;

    private xml() {}
  }
}
