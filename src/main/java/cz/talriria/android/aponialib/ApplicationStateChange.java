/*
 * Integer codes for application lifecycle states, numbered 1 to 7 from created through destroyed.
 */
package cz.talriria.android.aponialib;

public class ApplicationStateChange
{
	public static final int CREATED = 1;
	public static final int RESTARTED = 2;
	public static final int STARTED = 3;
	public static final int RESUMED = 4;
	public static final int PAUSED = 5;
	public static final int STOPPED = 6;
	public static final int DESTROYED = 7;
}
