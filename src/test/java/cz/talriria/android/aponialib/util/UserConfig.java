package cz.talriria.android.aponialib.util;

/**
 * The log modules switched on and off, as a build of the product sets them; UserConfigBase loads it by name.
 * MainActivity (the activities and the map view) and MainApplication log the start in full.
 */
public class UserConfig
{
    public static String[] getIncludedLogModules()
    {
        // Quiet is also excluded below, and exclusion overrides inclusion.
        return new String[] { "MainActivity", "MainApplication", "Routing", "Quiet" };
    }

    public static String[] getExcludedLogModules()
    {
        return new String[] { "Quiet" };
    }
}
