package cz.talriria.android.aponialib.data;

import cz.talriria.android.aponialib.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Vold v2 configuration file reader.
 */
public class VoldConfigurationReader extends Reader {
	/**
	 * Vold v2 configuration file address.
	 */
	public static final String CONFIG_FILE_VOLD2 = "/system/etc/vold.fstab";

	/**
	 * The log tag is the simple class name, so subclasses log under this class's tag.
	 */
	private static final Log sLog = new Log(VoldConfigurationReader.class.getSimpleName()); 

	/**
	 * Vold configuration file.
	 */
	private final BufferedReader mReader;
	
	/**
	 * Vold configuration file line number. Value of 0 means no line has been read yet.
	 */
	private int mLineNumber;

	/**
	 * C'tor.
	 * @param voldFile vold configuration file 
	 * @throws FileNotFoundException
	 */
	public VoldConfigurationReader(final File voldFile) throws FileNotFoundException {
		// The file is opened here, so a missing file fails the constructor rather than the first
		// read. FileReader decodes with the platform default charset.
		mReader = new BufferedReader(new FileReader(voldFile));
		mLineNumber = 0;
	}


	@Override
	public void close() throws IOException {
		// Closing the BufferedReader also closes the FileReader it wraps.
		mReader.close();
	}


	@Override
	public int read(final char[] buf, final int offset, final int count) throws IOException {
		// This shares the buffered reader with readRecord(), so mixing the two consumes lines from
		// the same stream.
		return mReader.read(buf, offset, count);
	}


	/**
	 * Reads single record from vold configuration file.
	 * @return single vold configuration file record, <code>null</code> if end of file has been reached
	 * @throws IOException
	 */
	public VolumeInfo readRecord() throws IOException {
		// Keeps reading until a record parses or the file ends. Blank lines, comment lines and
		// rejected records are skipped.
		while (true) {
			final String line = mReader.readLine();
			if (line == null) {
				return null;
			}
			
			// Every physical line is counted, including skipped ones, so logged line numbers match
			// the file.
			++mLineNumber;
			
			// Trimming first makes a blank or whitespace-only line split to a single empty token,
			// so tokens[0] always exists. For example, "  a b c " gives ["a", "b", "c"].
			final String[] tokens = line.trim().split("\\s+");
			// A line is a comment only when its first non-blank character is '#'. A '#' later in
			// the line is kept as data.
			if (tokens[0].length() != 0 && tokens[0].charAt(0) != '#') {
				// fill info
				VolumeInfo info = parseRecord(line, tokens);
				if (info != null)
					return info;
			}
			
			// load another line
		}
	}


	/**
	 * Parses single record from vold configuration file.
	 * @param line vold configuration file line
	 * @param tokens vold configuration file tokens
	 * @return single vold configuration file record, <code>null</code> if invalid record has been encountered
	 */
	protected VolumeInfo parseRecord(final String line, final String[] tokens) {
		VolumeInfo info = null;
		// Type, label and mount point are required. Any tokens after the third are ignored.
		if (tokens.length < 3) {
			sLog.w(String.format("Invalid number of tokens, line %d: %s", mLineNumber, line));
		}
		else {
			final String type = tokens[0];
			final String label = tokens[1];
			final String mountPoint = tokens[2];
			// Only these two types produce a record. Any other type is logged and the line is
			// skipped.
			if (!"dev_mount".equals(type) && !"dev_asec_mount".equals(type)) {
				sLog.w(String.format("Unknown type '%s', line %d: %s", type, mLineNumber, line));
			}
			else {
				info = new VolumeInfo(label, mountPoint);
			}
		}
		return info;
	}
}
