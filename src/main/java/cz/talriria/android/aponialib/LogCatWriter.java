/*
 * Sends each record to the Android system log under the record's tag. It chooses the level method
 * from record.level and takes the text from LogDefaultFormatter. Flush has nothing to do because
 * nothing is buffered here.
 */
package cz.talriria.android.aponialib;

import java.io.IOException;

public class LogCatWriter implements LogWriter {

	@Override
	public void flush() throws IOException {
	}

	@Override
	public void write(Log.Record record) throws IOException {
		String text = LogDefaultFormatter.formatRecord(record);
		if (record.throwable != null) {
			// TODO: write the stack trace to the android log.
		}
		switch (record.level) {
			case DEBUG:
				android.util.Log.d(record.tag, text);
				break;
			case ERROR:
				android.util.Log.e(record.tag, text);
				break;
			case INFO:
				android.util.Log.i(record.tag, text);
				break;
			case VERBOSE:
				android.util.Log.v(record.tag, text);
				break;
			case WARNING:
				android.util.Log.w(record.tag, text);
				break;
		}
	}

}
