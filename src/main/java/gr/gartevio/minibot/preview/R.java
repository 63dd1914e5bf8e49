package gr.gartevio.minibot.preview;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_splash_blob = 2130968586;
    public static int ic_stat_blob = 2130968587;
    public static int ic_launcher_foreground = 2130968584;
    public static int ic_launcher_monochrome = 2130968585;
  }

  public static final class color {
    private color() {}
    public static int ic_launcher_background = 2130837509;
    public static int splash_bg = 2130837514;
    public static int shell_light = 2130837513;
    public static int shell_dark = 2130837512;
    public static int teal = 2130837515;
    public static int accent_fallback = 2130837504;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131296257;
    public static int channel_reminders = 2131296265;
    public static int channel_reminders_desc = 2131296266;
    public static int channel_tasks = 2131296269;
    public static int channel_tasks_desc = 2131296270;
    public static int channel_service = 2131296267;
    public static int channel_service_desc = 2131296268;
    public static int service_notification_title = 2131296281;
    public static int service_notification_text = 2131296280;
    public static int stop = 2131296288;
    public static int reply = 2131296277;
    public static int reply_hint = 2131296279;
    public static int reply_fallback = 2131296278;
    public static int open = 2131296276;
    public static int me = 2131296275;
    public static int choose_files = 2131296271;
    public static int share_via = 2131296282;
    public static int downloading = 2131296274;
    public static int download_started = 2131296272;
    public static int download_unsupported = 2131296273;
    public static int speech_unavailable = 2131296286;
    public static int speech_error = 2131296283;
    public static int speech_nothing_heard = 2131296284;
    public static int speech_permission_denied = 2131296285;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_round = 2131230721;
  }

  public static final class style {
    private style() {}
    public static int Theme_MiniBot_Splash = 2131361805;
    public static int Theme_MiniBot = 2131361804;
  }

  public static final class xml {
    private xml() {}
    public static int network_security_config = 2131492866;
    public static int backup_rules = 2131492864;
    public static int data_extraction_rules = 2131492865;
  }
}
