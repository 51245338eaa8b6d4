package cz.talriria.android.aponialib.util;

/**
 * Values configured per product; the product's own Config extends this class
 * and sets them in its static block.
 */
public class Config
{
    public static String  PACKAGE_NAME;
    public static String  ACTIVITY_NAME;
    public static String  APP_NAME;
    public static String  DEFAULT_DIR;

    public static int     APP_TRACKING_GOOGLE_ANALYTICS;
    public static String  APP_TRACKING_GA_PROPERTY_ID;
    public static boolean SCANNING_CODES;

    /** Read by MainApplication before the product's Config is loaded. */
    public static final String ANDROID_APOMAIN_LIB_NAME = "apomain";
}
