/*
 * Log sink that writes plain text to any Writer, wrapping it in a BufferedWriter unless it already
 * is one. Each record becomes a time, a one-letter level, the default formatter's text and a
 * newline, as in "08-30-00: W [DeviceInfo] : msg", followed by the throwable's cause chain. Text
 * stays buffered until flush, which Log's worker calls when idle, or until close.
 */
package cz.talriria.android.aponialib;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LogTextWriter extends Writer implements LogWriter {

	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("HH-mm-ss", Locale.US);
	private final Writer mWriter;

	LogTextWriter(Writer writer) {
		if (writer instanceof BufferedWriter)
			mWriter = writer;
		else
			mWriter = new BufferedWriter(writer);
	}

	@Override
	public void write(Log.Record record) {
		StringBuilder sb = new StringBuilder();
		// Time of day only, with hyphens, using the US locale so digits do not vary with the
		// device locale.
		sb.append(mDateFormat.format(record.when)).append(": ");
		switch (record.level) {
			case DEBUG:
				sb.append("D ");
				break;
			case ERROR:
				sb.append("E ");
				break;
			case INFO:
				sb.append("I ");
				break;
			case VERBOSE:
				sb.append("V ");
				break;
			case WARNING:
				sb.append("W ");
				break;
		}
		
		sb.append(LogDefaultFormatter.formatRecord(record)).append("\n");
		dumpThrowable(sb, record.throwable);
		// Write errors are printed, not rethrown, so one failed line does not stop later records.
		try {
			mWriter.write(sb.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one line per throwable in the cause chain. The first is indented twelve spaces; later
	 * ones get the indent plus "Caused by: ". Each line is the canonical class name, followed by
	 * ": message" when there is one.
	 */
	private void dumpThrowable(StringBuilder sb, Throwable t) {
		if (t != null) {
			sb.append("            ");
			while (t != null) {
				sb.append(t.getClass().getCanonicalName());
				if (t.getMessage() != null) {
					sb.append(": ").append(t.getMessage());
				}
				sb.append("\n");
				t = t.getCause();
				if (t != null) {
					sb.append("            ").append("Caused by: ");
				}
			}
		}
	}

	@Override
	public void close() throws IOException {
		mWriter.close();
	}

	@Override
	public void flush() throws IOException {
		mWriter.flush();
	}

	/**
	 * Text written through the plain Writer methods goes into the same buffer as the formatted
	 * records.
	 */
	@Override
	public void write(char[] buffer, int offset, int count) throws IOException {
		mWriter.write(buffer, offset, count);
	}
	
}
