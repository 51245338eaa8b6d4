/*
 * Sink that Log's worker hands each record to, and flushes whenever it is idle.
 */
package cz.talriria.android.aponialib;

import java.io.Flushable;
import java.io.IOException;

public interface LogWriter extends Flushable {
	void write(Log.Record record) throws IOException;
}
