/*
 * Asynchronous logger: each call fills a pooled Record on the caller's thread and posts it to one
 * background HandlerThread. There, LocalHandler passes the record to every registered LogWriter in
 * registration order, then returns it to the pool. Whenever the worker's queue runs empty, an idle
 * handler flushes all writers, so buffered writers catch up between bursts. Instance loggers tag
 * records with LOG_TAG and their module name, and gate debug and verbose output per module from
 * the include and exclude lists in UserConfigBase. Static overloads skip every level check. The
 * LogCat writer is registered during class initialisation.
 */
package cz.talriria.android.aponialib;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import cz.talriria.android.aponialib.util.UserConfigBase;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Stack;

public final class Log {

	public static final String LOG_TAG = "AndroidTalririaLib";
	public static final boolean LOG_LINE = false;
	public static final int LOG_RECORD_STACK_TRACE_INDEX = 5;

	public static final String LOG_FILE_BOR = "bor.log";
	public static final String LOG_FILE_UPDATER = "updater.log";
	public static final String LOG_FILE_ENCODING = "UTF8";

	/**
	 * Pooled value object: after handleMessage it goes back to the cache and the next createRecord
	 * overwrites its fields, so a writer must not keep a reference past write.
	 */
	public static final class Record {
		public int stackOffset = 0;
		public StackTraceElement[] stackTrace;
		public Throwable throwable;
		public String message;
		public String module;
		public String tag;
		public LogLevel level;
		public Date when;
	}
	
	public enum ModulesResult {
		DEFAULT,
		INCLUDED,
		EXCLUDED,
	}

	public enum  LogLevel {
		VERBOSE,
		DEBUG,
		INFO,
		WARNING,
		ERROR,
	}

	/**
	 * Runs on the worker thread only, so writers are called one record at a time.
	 */
	public static final class LocalHandler extends Handler {
		public LocalHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Record record = (Record) msg.obj;
			for (LogWriter writer: sLogWriters) {
				try {
					writer.write(record);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Returned to the pool only after every writer has seen it.
			releaseRecord(record);
		}
		
		private static void onIdle() {
			for (LogWriter writer: sLogWriters) {
				try {
					writer.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Iterated in insertion order; adding the same writer twice registers it once.
	 */
	private static Set<LogWriter> sLogWriters = new LinkedHashSet<LogWriter>();

	private static final Object sRecordCacheLock = new Object();
	/**
	 * Spare records reused by createRecord to avoid allocating one per log call.
	 */
	private static Stack<Record> sRecordCache = new Stack<Record>();
	private static HandlerThread sWorkerThread = new HandlerThread("Log Worker");
	private static Handler sHandler;

	static {
		// The thread must be started before getLooper, which waits until the worker's looper
		// exists.
		sWorkerThread.start();
		sHandler = new LocalHandler(sWorkerThread.getLooper());
		// Posted so it runs on the worker itself, making Looper.myQueue() the worker's queue
		// rather than that of the initialising thread.
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
					@Override
					public boolean queueIdle() {
						LocalHandler.onIdle();
						// Returning true keeps the idle handler installed, so writers are flushed
						// after every busy period, not just the first.
						return true;
					}
				});
			}
		});
		addLogWriter(new LogCatWriter());
	}

	private final String mModuleName;
	private final String mLogTag = LOG_TAG;
	private final boolean LOCAL_LOG;
	private final boolean LOCAL_LOGV;

	public Log(String moduleName) {
		mModuleName = moduleName;
		// Default false means debug and verbose stay off unless the module is in the included list
		// and not in the excluded list.
		LOCAL_LOG = isLogModuleEnabled(false);
		LOCAL_LOGV = isLogModuleEnabled(false);
	}

	public Log(String moduleName, boolean localLog, boolean localLogV) {
		mModuleName = moduleName;
		LOCAL_LOG = localLog;
		LOCAL_LOGV = localLogV;
	}

	private boolean isLogModuleEnabled(boolean defaultVerbose) {
		switch (isInModules()) {
		case DEFAULT:
			return defaultVerbose;
		case INCLUDED:
			return true;
		case EXCLUDED:
			return false;
		}
		throw new RuntimeException("Logic error.");
	}

	/**
	 * Exclusion is checked last and overrides inclusion: a module named in both lists, or any
	 * module when ALL is excluded, yields EXCLUDED.
	 */
	private ModulesResult isInModules() {
		ModulesResult result = ModulesResult.DEFAULT;
		if (isInIncludedModules()) {
			result = ModulesResult.INCLUDED;
		}
		if (isInExcludedModules()) {
			result = ModulesResult.EXCLUDED;
		}
		return result;
	}

	private boolean isInExcludedModules() {
		for (String moduleName : UserConfigBase.getExcludedLogModules()) {
			// An ALL entry matches every module name.
			if (mModuleName.equals(moduleName) || UserConfigBase.ALL.equals(moduleName)) {
				return true;
			}
		}
		return false;
	}

	private boolean isInIncludedModules() {
		for (String moduleName : UserConfigBase.getIncludedLogModules()) {
			if (mModuleName.equals(moduleName) || UserConfigBase.ALL.equals(moduleName)) {
				return true;
			}
		}
		return false;
	}
	
	public static void addLogWriter(LogWriter lw) {
		sLogWriters.add(lw);
	}

	public void i(String msg) {
		if (infoEnabled()) {
			write(createRecord(LogLevel.INFO, msg, null));
		}
	}

	public void i(String msg, Throwable throwable) {
		if (infoEnabled()) {
			write(createRecord(LogLevel.INFO, msg, throwable));
		}
	}

	public void i(Throwable throwable, Object ... msg) {
		if (infoEnabled()) {
			write(createRecord(LogLevel.INFO, throwable, msg));
		}
	}

	/**
	 * Static overloads log unconditionally; the module string becomes the record tag and the
	 * module field stays null.
	 */
	public static void i(String module, String msg) {
		write(createRecord(module, LogLevel.INFO, msg, null));
	}

	public static void i(String module, String msg, Throwable throwable) {
		write(createRecord(module, LogLevel.INFO, msg, throwable));
	}

	public void w(String msg) {
		if (warningEnabled()) {
			write(createRecord(LogLevel.WARNING, msg, null));
		}
	}

	public void w(String msg, Throwable throwable) {
		if (warningEnabled()) {
			write(createRecord(LogLevel.WARNING, msg, throwable));
		}
	}

	public void w(Throwable throwable, Object ... msg) {
		if (warningEnabled()) {
			write(createRecord(LogLevel.WARNING, throwable, msg));
		}
	}

	public static void w(String module, String msg) {
		write(createRecord(module, LogLevel.WARNING, msg, null));
	}

	public static void w(String module, String msg, Throwable throwable) {
		write(createRecord(module, LogLevel.WARNING, msg, throwable));
	}

	public void d(Object ... msg) {
		if (debugEnabled()) {
			write(createRecord(LogLevel.DEBUG, null, msg));
		}
	}

	public void d(Throwable throwable, Object ... msg) {
		if (debugEnabled()) {
			write(createRecord(LogLevel.DEBUG, throwable, msg));
		}
	}

	public void d(String msg, Throwable throwable) {
		if (debugEnabled()) {
			write(createRecord(LogLevel.DEBUG, msg, throwable));
		}
	}

	public static void d(String module, String msg) {
		write(createRecord(module, LogLevel.DEBUG, msg, null));
	}

	public static void d(String module, String msg, Throwable throwable) {
		write(createRecord(module, LogLevel.DEBUG, msg, throwable));
	}

	public void e(String msg) {
		if (errorEnabled()) {
			write(createRecord(LogLevel.ERROR, msg, null));
		}
	}

	public void e(String msg, Throwable throwable) {
		if (errorEnabled()) {
			write(createRecord(LogLevel.ERROR, msg, throwable));
		}
	}

	public void e(Throwable throwable, Object ... msg) {
		if (errorEnabled()) {
			write(createRecord(LogLevel.ERROR, throwable, msg));
		}
	}

	public static void e(String module, String msg) {
		write(createRecord(module, LogLevel.ERROR, msg, null));
	}

	public static void e(String module, String msg, Throwable throwable) {
		write(createRecord(module, LogLevel.ERROR, msg, throwable));
	}

	public void v(String msg) {
		if (verboseEnabled()) {
			write(createRecord(LogLevel.VERBOSE, msg, null));
		}
	}

	public void v(String msg, Throwable throwable) {
		if (verboseEnabled()) {
			write(createRecord(LogLevel.VERBOSE, msg, throwable));
		}
	}

	public void v(Throwable throwable, Object ... msg) {
		if (verboseEnabled()) {
			write(createRecord(LogLevel.VERBOSE, throwable, msg));
		}
	}

	public static void v(String module, String msg) {
		write(createRecord(module, LogLevel.VERBOSE, msg, null));
	}

	public static void v(String module, String msg, Throwable throwable) {
		write(createRecord(module, LogLevel.VERBOSE, msg, throwable));
	}

	/**
	 * This adds the record to the message queue so that it can be written on the worker thread.
	 * @param record
	 */
	private static void write(Record record) {
		// The record travels as the message object with what 0 and is written later by
		// LocalHandler.handleMessage on the worker.
		sHandler.sendMessage(sHandler.obtainMessage(0, record));
	}

	private static final Record createRecord(String tag, String module, LogLevel level, String msg, Throwable t, int stackTraceOffset) {
		Record record;
		// Locked because callers on any thread take records from the shared pool.
		synchronized (sRecordCacheLock) {
			if (sRecordCache.empty()) {
				record = new Record();
			} else {
				record = sRecordCache.pop();
			}
		}
        record.when = new Date();
        record.tag = tag;
        record.module = module;
        record.level = level;
        record.message = msg;
        record.throwable = t;
        // Clears a trace left over from an earlier use of a pooled record.
        record.stackTrace = null;
        return record;
	}

	/**
	 * @see #createRecord(String, String, LogLevel, String, Throwable, int)
	 */
	private static final Record createRecord(String module, LogLevel level, String msg, Throwable t) {
		// Module goes in the tag position and null in the module position, so LogCat uses it as
		// its tag and the formatter omits the bracketed prefix.
		return createRecord(module, null, level, msg, t, LOG_RECORD_STACK_TRACE_INDEX);
	}

	/**
	 * @see #createRecord(String, String, LogLevel, String, Throwable, int)
	 */
	private final Record createRecord(LogLevel level, String msg, Throwable t) {
		return createRecord(mLogTag, mModuleName, level, msg, t, LOG_RECORD_STACK_TRACE_INDEX);
	}

	/**
	 * @see #createRecord(String, String, LogLevel, String, Throwable, int)
	 */
	private final Record createRecord(LogLevel level, Throwable t, Object ... msg) {
		Record record;
		// One argument goes through String.valueOf, so null prints as "null". Several arguments
		// are joined with no separator: d("count=", 3) gives "count=3", and no arguments give an
		// empty message.
		if (msg.length == 1) {
			record = createRecord(mLogTag, mModuleName, level, String.valueOf(msg[0]), t, LOG_RECORD_STACK_TRACE_INDEX);
		} else {
			StringBuilder sb = new StringBuilder();
			for (Object item: msg) {
				sb.append(item);
			}
			record = createRecord(mLogTag, mModuleName, level, sb.toString(), t, LOG_RECORD_STACK_TRACE_INDEX);
		}
		return record;
	}

	protected static void releaseRecord(Record record) {
		sRecordCache.push(record);
	}

	/**
	 * Error, warning and info are always on for instance loggers; only debug and verbose depend on
	 * the constructor flags.
	 */
	public final boolean errorEnabled() {
		return true;
	}

	public final boolean warningEnabled() {
		return true;
	}

	public final boolean infoEnabled() {
		return true;
	}

	public final boolean debugEnabled() {
		return LOCAL_LOG;
	}

	public final boolean verboseEnabled() {
		return LOCAL_LOGV;
	}
}
