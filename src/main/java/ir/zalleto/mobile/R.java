package ir.zalleto.mobile;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_account_background = 0x7f060041;

    private color() {}
  }

  public static final class drawable {
    public static int ic_account = 0x7f080078;
    public static int ic_account_foreground = 0x7f080079;
    public static int ic_account_monochrome = 0x7f08007a;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_account = 0x7f0d0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e001e;
    public static int asset_statements = 0x7f0e001f;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0f0005;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f110000;

    private xml() {}
  }
}
