package ma.solutions99.fieldscan.next;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ma.solutions99.fieldscan.next";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.a.62";
  public static final int VERSION_CODE = 62;
}
