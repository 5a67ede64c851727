package jp.renvomex.recoris;

public final class BuildConfig {
   public static final String APIHost = "backend.example";
   public static final String APPLICATION_ID = "jp.renvomex.recoris";
   public static final double AlertCycle = 10.0D;
   public static final String BUILD_TYPE = "release";
   public static final boolean DEBUG = false;
   public static final String FLAVOR = "product";
   public static final double FileSize = 9.9D;
   public static final int MaxNotifications = 60;
   public static final double TimeScale = 60.0D;
   public static final int VERSION_CODE = 24;
   public static final String VERSION_NAME = "1.4.8";
}
