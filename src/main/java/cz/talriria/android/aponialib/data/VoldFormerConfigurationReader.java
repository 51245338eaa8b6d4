package cz.talriria.android.aponialib.data;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * vold.conf file reader.
 */
public class VoldFormerConfigurationReader extends VoldConfigurationReader {
	/**
	 * Vold configuration file address.
	 */
	public static final String CONFIG_FILE_FORMER = "/system/etc/vold.conf";

	/**
	 * C'tor.
	 * @param voldFile vold configuration file 
	 * @throws FileNotFoundException
	 */
	public VoldFormerConfigurationReader(final File voldFile) throws FileNotFoundException {
		super(voldFile);
	}


	@Override
	protected VolumeInfo parseRecord(final String line, final String[] tokens) {
		// tokens[0] is always present and non-empty, because readRecord passes only such lines.
		final String type = tokens[0];
		VolumeInfo info = null;
		// Unlike the base class, other lines are skipped without logging.
		if (tokens.length >= 2 && "mount_point".equals(type)) {
			final String mountPoint = tokens[1];
			info = new VolumeInfo(mountPoint, mountPoint);	// Vold conf. doesn't contain any external card label, set it equal to path
		}
		return info;
	}
}
