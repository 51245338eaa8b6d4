/*
 * Builds trackers by reflection, so that a tracker class left out of a build yields null instead
 * of an error. createTracker maps its one known type number to a class name. createTrackerEx then
 * loads that class, calls its constructor that takes one String with the key, and returns the
 * object only if it implements ITracker.
 */
package cz.talriria.android.aponialib.trace;

import cz.talriria.android.aponialib.Log;

/**
 * Creates a tracker by its class name; a tracker not built into the product is absent.
 */
public class TrackerFactory
{
    private static final Log sLog = new Log(TrackerFactory.class.getSimpleName());

    public static final int TRACKER_GOOGLE_ANALYTICS = 1;

    public static ITracker createTracker(int type, String propertyId)
    {
        if (type == TRACKER_GOOGLE_ANALYTICS)
        {
            return createTrackerEx(propertyId, "cz.talriria.android.aponialib.trace.GoogleAnalytics");
        }
        // Any other type number, zero included, gives no tracker.
        return null;
    }

    public static ITracker createTrackerEx(String key, String className)
    {
        try
        {
            Object tracker = Class.forName(className).getConstructor(String.class).newInstance(key);
            return (tracker instanceof ITracker) ? (ITracker) tracker : null;
        }
        catch (Exception e)
        {
            // A missing class, a missing String constructor or a constructor that throws all end
            // here as null, with only a debug log.
            sLog.d(e, "Tracker not available: ", className);
            return null;
        }
    }
}
