/*
 * Formats a record as "[module] : message", so module DeviceInfo with message x gives
 * "[DeviceInfo] : x", and a null module gives ": x".
 */
package cz.talriria.android.aponialib;

public class LogDefaultFormatter {

	/**
	 * Appends the frame at stackOffset as File(line)[method]; requires a non-null stackTrace with
	 * that index in range.
	 */
	private static void appendStackTrace(StringBuilder sb, Log.Record record) {
		StackTraceElement[] stackTrace = record.stackTrace;
		StackTraceElement element = stackTrace[record.stackOffset];
		sb.append(element.getFileName()).append('(').append(element.getLineNumber()).
				append(")[").append(element.getMethodName()).append(']');
	}

	public static String formatRecord(Log.Record record) {
		StringBuilder sb = new StringBuilder();
		
		if (record.module != null) {
			sb.append("[");
			sb.append(record.module);
			sb.append("] ");
		}
		sb.append(": ").append(record.message);

		return sb.toString();
	}
}
