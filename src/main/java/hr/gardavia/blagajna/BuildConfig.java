package hr.gardavia.blagajna;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "hr.example.blagajna";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleplay";
  public static final int VERSION_CODE = 62;
  public static final String VERSION_NAME = "0.62";
  public static final String POSLUZITELJ = "https://posluzitelj.example";
  public static final String VLASNIK = "PRIMJER PRIJEVOZ j.d.o.o.";
}
