package sh.doka.hub.droid;

public final class R {

  public static final class color {

    private color() {
      // Prevent instantiation.
    }

    public static int ic_launcher_background = 2131034134;
  }

  public static final class drawable {

    private drawable() {
      // Prevent instantiation.
    }

    public static int glyph_1 = 2131165285;
    public static int glyph_p = 2131165286;
    public static int ic_stat_pg19 = 2131165295;
    public static int logo_pg19 = 2131165296;
  }

  public static final class font {

    private font() {
      // Prevent instantiation.
    }

    public static int onest_400 = 2131230720;
    public static int onest_500 = 2131230721;
    public static int onest_600 = 2131230722;
    public static int onest_700 = 2131230723;
    public static int onest_800 = 2131230724;
  }

  public static final class mipmap {

    private mipmap() {
      // Prevent instantiation.
    }

    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;
    public static int ic_launcher_monochrome = 2131492866;
    public static int ic_launcher_round = 2131492867;
  }

  public static final class string {

    private string() {
      // Prevent instantiation.
    }

    public static int app_name = 2131689473;
    public static int gcm_defaultSenderId = 2131689558;
    public static int google_api_key = 2131689559;
    public static int google_app_id = 2131689560;
    public static int google_crash_reporting_api_key = 2131689561;
    public static int google_storage_bucket = 2131689562;
    public static int project_id = 2131689624;
  }

  public static final class style {

    private style() {
      // Prevent instantiation.
    }

    public static int Theme_HubDroid = 2131755050;
    public static int Theme_HubDroid_Player = 2131755051;
  }

  private R() {
    // Prevent instantiation.
  }
}
