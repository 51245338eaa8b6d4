package cz.talriria.android.aponialib.ext;

/**
 * The EVENT_* values are package-private instance fields, so they are readable only through an
 * instance from this package. They are distinct codes, not independent bits: 0x0101 contains the
 * 0x0001 bit of EVENT_EXIT. Every native method here binds to the library loaded in the static
 * block below.
 */
public class CommLib {
    /**
     * used to detect app termination
     */
    final int EVENT_EXIT = 1;

    /**
     * when route planning is cancelled
     */
    final int EVENT_ROUTE_USERCANCEL = 2;

    /**
     * after route computation was done
     */
    final int EVENT_ROUTE_COMPUTED = 4;

    /**
     * after waypoints are optimised
     */
    final int EVENT_WAYPOINTS_OPT = 0x0101;

    /**
     * after application startup
     */
    final int EVENT_APP_STARTED = 0x0102;

    /**
     * used by BOR to inform UI to start GPS
     */
    final int EVENT_WAITING_FOR_GPS = 0x0104;

    /**
     * used to report navigation failure
     */
    final int EVENT_ADDRESS_NOT_FOUND = 0x0105;

    /**
     * used to report external button
     */
    final int EVENT_EXTERN_ACTION = 0x0106;

    /**
     * waypoint list does not contain GPS position
     */
    final int EVENT_ROUTEPLANNER_GPS_AS_START = 0x0107;

    /**
     * destination added
     */
    final int EVENT_ROUTEPLANNER_ADDED = 0x0108;

    /**
     * destination removed
     */
    final int EVENT_ROUTEPLANNER_REMOVED = 0x0109;

    /**
     * route planning directives changed
     */
    final int EVENT_ROUTEPLANNER_CHANGED = 0x010A;

    /**
     * route planning cancelled
     */
    final int EVENT_ROUTEPLANNER_CLEARED = 0x010B;

    /**
     * Used to notify UI, that route planning is complete. Used commonly after
     * computation from non-default source.
     */
    final int EVENT_ROUTE_FINISHED = 0x010C;

    /**
     * Listens for Bring application on road events.
     */
    public static interface BorListener {
        /**
         * Called when bring application on road event is received.
         * @param borEventType <code>BOR_EVENT_TYPE*</code> value
         * @param borEventDesc actual event type as <code>BOR_EVENT_TYPE*</code> string
         */
        void onBorEvent(final int borEventType, final String borEventDesc);
    }

    /**
     * Register listening function in Bring application on road.<br />
     * Application must not be running!
     *
     * @param object object method of which is called
     * @param eventFilter filter events registered function will receive - see EVENT_* values of this class
     * @return OK or error code
     */
    public native int registerCallbackEx(Object object, int eventFilter);

    /**
     * Unregister listening function.
     *
     * @param object object whose method should be unregistered
     * @param eventFilter filter events should be unregistered - see EVENT_* values of this class
     * @return OK or error code
     */
    public native int unregisterCallbackEx(Object object, int eventFilter);

    /**
     * Unregister listening function.
     * @param object object whose method should be unregistered
     * @return OK or error code
     */
    public native int unregisterCallback(Object object);

    /**
     * Remove all callbacks.
     * @return OK or error code
     */
    public native int unregisterCallbacksAll();

    /**
     * Quit BOR on road navigation.
     * @param cmd command
     * @return OK or error code
     */
    public native int quitBeOnRoad(int cmd);

    /**
     * Get actual NMEA position. Used in case map application is running with BOR
     * in background.
     * @return current position
     */
    public native String GetActualNMEAPosition();

    /**
     * Gets version of the shared library.
     * @return version of the shared library as string
     */
    public native String getVersionString();

    /**
     * Gets version of the shared library as numeric value.
     *
     * @return version of the shared library as number
     */
    public native int getVersionLong();

    /**
     * Loads all standard libraries and initializes map quantum.
     * @param pathDataBase path to application data
     * @param mapWidth width of the map window
     * @param mapHeight height of the map window
     * @param dpi dpi for the display
     * @param language language
     * @return OK or error code
     */
    public native int initialise(String pathDataBase, int mapWidth, int mapHeight, int dpi, int language);

    /**
     * Frees all resources allocated by {@link #initialise(String, int, int, int, int)}
     * @return OK or error code
     */
    public native int deinitialise();

    /**
     * Waits for good state of map quantum. Used to recover map after it turns to background.
     * @return OK or error code
     */
    public native int waitForGoodState();

    /**
     * Shows message on device display (not map display). It is assumed that this function is
     * called multiple times and window location stays unchanged across calls if showing new
     * messages.
     *
     * @param message message to show
     * @param millis for how millis to show the message (e.g. 5000)
     * @param flags message window flags
     * @return OK or error code
     */
    public native int ShowMessage(String message, int millis, boolean flags);

    /**
     * Registers without an event filter, unlike registerCallbackEx.
     */
    public native int registerCallback(Object object);

    /**
     * Although static, calling this still initialises the class first, so commlib is loaded before
     * the native call.
     */
    public static native boolean isApplicationRunning();

    public native int BringApplicationToForeground(Object param, int cmd);

    public native int BringApplicationToBackground(Object param, int cmd);

    public native int navigate(long[] x, long[] y, Object[] info, int in_c, boolean in_b);

    public native int showCoordinatesOnMap(long lon, long lat, long zoom);

    public native int getWayPointsCount();

    public native int getWayPoints(long[] x, long[] y, Object[] info);

    public native int fleetAddOrder(int orderType, long[] coords, long[] times, Object[] text, Object[] options, Object[] note);

    public native int fleetSendMessage(String recipient, String message);


    static {
        // Runs once, on first use of the class. If the library cannot be loaded,
        // UnsatisfiedLinkError is thrown and later uses of the class fail.
        System.loadLibrary("commlib");
    }
}
