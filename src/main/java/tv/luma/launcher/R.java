package tv.luma.launcher;

public final class R {
    public static final class drawable { public static final int banner = 2130771968;
public static final int ic_ethernet = 2130771969;
public static final int ic_input = 2130771970;
public static final int ic_luma = 2130771971;
public static final int ic_settings = 2130771972;
public static final int ic_wifi = 2130771973;
public static final int ic_wifi_off = 2130771974; }
    public static final class string { public static final int home_override_description = 2130837504;
public static final int home_override_name = 2130837505; }
    public static final class style { public static final int AppTheme = 2130903040; }
    public static final class xml { public static final int home_accessibility = 2130968576; }
}
