package cn.org.bradelor.cantonfairsupplier;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.org.bradelor.cantonfairsupplier";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10038;
    public static final String OAK = "YOUR_OAK_KEY";
    public static final String VERSION_NAME = "1.0.38";
    public static final String UTSVersion = "42324534423031";
}
