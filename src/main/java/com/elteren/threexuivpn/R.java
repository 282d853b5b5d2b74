package com.elteren.threexuivpn;

public final class R {
  private R() {}
  
  public static final class drawable {
    public static int borohost_icon = 2130771968;
    
    public static int borohost_icon_v2 = 2130771969;
    
    public static int borohost_icon_v3 = 2130771970;
    
    public static int ic_borohost_notification = 2130771971;
    
    public static int ic_vpn_key = 2130771972;
    
    private drawable() {}
  }
  
  public static final class string {
    public static int app_name = 2130837504;
    
    private string() {}
  }
  
  public static final class style {
    public static int AppTheme = 2130903040;
    
    private style() {}
  }
}
