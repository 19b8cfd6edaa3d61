package app.ui.listeners;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.free.vpn.proxy.unblock.vpnfreecloud";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 108;
  public static final String VERSION_NAME = "1.0.8";
}
