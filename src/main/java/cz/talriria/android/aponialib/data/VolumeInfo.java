package cz.talriria.android.aponialib.data;

/**
 * Simple struct to store volume information.
 */
public class VolumeInfo {
	/**
	 * Volume name.
	 */
	public String label;
	
	/**
	 * Volume mount point.
	 */
	public String mountPoint;
	
	/**
	 * C'tor.
	 * @param label volume label
	 * @param mountPoint volume mount point
	 */
	public VolumeInfo(final String label, final String mountPoint) {
		// Neither value is checked for null, and both fields stay publicly writable.
		this.label = label;
		this.mountPoint = mountPoint;
	}

	@Override
	public String toString() {
		// For example, "/mnt/sdcard[sdcard]".
		return mountPoint + "[" + label + "]";
	}
}
