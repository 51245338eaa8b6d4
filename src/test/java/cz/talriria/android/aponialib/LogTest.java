/*
 * Checks two sides of the logging class under Robolectric: which levels each module lets through
 * to the shadowed logcat, and how the text writer lays out one error record with its exception
 * chain. The first test expects Routing to get debug and verbose, a plain module to keep only
 * info, warning and error, and Quiet to get no debug. The second test writes into a StringWriter
 * so the output can be compared as a string.
 */
package cz.talriria.android.aponialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

	@Test
	public void moduleSwitchesDecideWhatReachesLogcat() throws Exception {
		Log included = new Log("Routing");
		Log plain = new Log("Plain");
		Log excluded = new Log("Quiet");
		assertTrue(included.debugEnabled() && included.verboseEnabled());
		assertFalse(plain.debugEnabled() || plain.verboseEnabled());
		assertTrue(plain.infoEnabled() && plain.warningEnabled() && plain.errorEnabled());
		assertFalse(excluded.debugEnabled());

		plain.d("hidden");
		plain.w("fuel low");
		included.d("route ", 12, " km");
		List<ShadowLog.LogItem> logged = new ArrayList<ShadowLog.LogItem>();
		// The entries may reach ShadowLog after the calls return, so the loop polls every 10 ms,
		// for up to about 5 s, until both expected entries are there.
		for (int i = 0; i < 500 && logged.size() < 2; ++i) {
			Thread.sleep(10);
			logged.clear();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Log.LOG_TAG)) {
				if (item.msg.startsWith("[Plain]") || item.msg.startsWith("[Routing]")) {
					logged.add(item);
				}
			}
		}
		// Entries come in call order. The debug line from Plain must not be among them, and
		// Routing's three arguments are joined with no separator, so "route ", 12, " km" becomes
		// "route 12 km".
		assertEquals("[Plain] : fuel low", logged.get(0).msg);
		assertEquals(android.util.Log.DEBUG, logged.get(1).type);
		assertEquals("[Routing] : route 12 km", logged.get(1).msg);
		assertEquals(2, logged.size());
	}

	@Test
	public void theTextFileHasTheLevelMessageAndExceptionWithItsCauses() throws Exception {
		StringWriter file = new StringWriter();
		LogTextWriter writer = new LogTextWriter(file);
		Log.Record record = new Log.Record();
		record.when = new Date();
		record.level = Log.LogLevel.ERROR;
		record.module = "Routing";
		record.message = "route failed";
		record.throwable = new IllegalStateException("no route", new IOException("map missing"));
		writer.write(record);
		writer.flush();

		// Only the tail is compared because the line starts with the record's time. The exception
		// line and its cause are each indented by twelve spaces.
		assertTrue(file.toString(), file.toString().endsWith(": E [Routing] : route failed\n"
				+ "            java.lang.IllegalStateException: no route\n"
				+ "            Caused by: java.io.IOException: map missing\n"));
	}
}
