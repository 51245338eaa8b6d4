/*
 * Formats a byte count in 1024 steps as B, kB, MB, GB or TB through one shared instance.
 */
package cz.talriria.android.aponialib.util;

import java.util.Locale;

/**
 * Human readable file sizes.
 */
public class FileSizeFormat
{
    private static final String[] UNITS = { "B", "kB", "MB", "GB", "TB" };

    private static final FileSizeFormat sInstance = new FileSizeFormat();

    public static FileSizeFormat getInstance()
    {
        return sInstance;
    }

    public String format(long bytes)
    {
        double size = bytes;
        int unit = 0;
        // For example, 1536 becomes 1.5 kB and 1023 stays "1023 B". Sizes of 1024 TB and more stay
        // in TB.
        while (size >= 1024 && unit < UNITS.length - 1)
        {
            size /= 1024;
            ++unit;
        }
        // Locale.US keeps the decimal point whatever the device's locale is.
        return unit == 0 ? bytes + " " + UNITS[0] : String.format(Locale.US, "%.1f %s", size, UNITS[unit]);
    }
}
