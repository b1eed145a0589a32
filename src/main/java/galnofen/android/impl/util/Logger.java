/*
 * Writes tagged Android log lines, filtered against one process-wide level that every Logger
 * instance shares. Each instance fixes its tag and class name when it is built. Each method in the
 * d, i, w, e and v families prefixes its text (most variants also add the thread id) and skips the
 * write when the shared level is below its own, returning 0 when nothing is written. The inner
 * LogLevelChangeHandler re-reads the level from "galnofen.debugLogLevel" whenever envars load or
 * update. Any exception thrown while building or writing a line is caught and sent to Log.d.
 */
package galnofen.android.impl.util;

import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.Callable;

import galnofen.android.impl.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.impl.services.Envars;

import org.json.JSONObject;

public class Logger {

	/**
	 * As a non-static inner class, each handler needs an enclosing Logger, but the level it sets
	 * is static, so it changes logging for every instance.
	 */
	public class LogLevelChangeHandler implements EnvarsLifecycleCallback {

		private final Envars envars;

		public LogLevelChangeHandler(Envars envars) {
			this.envars = envars;
		}

		/**
		 * Both lifecycle events funnel here, so a first load and a later update follow the same
		 * parsing rules.
		 */
		private void onEnvarsChange() {
			setDebugLogLevel(this.envars.getEnvars());
		}

		@Override
		public void onEnvarsLoad() {
			onEnvarsChange();
		}

		@Override
		public void onEnvarsUpdate() {
			onEnvarsChange();
		}
	}

	/**
	 * Declaration order is the verbosity order. A call logs when the shared level's ordinal is at
	 * least its own, so with Info set, e, w and i write while d and v do not.
	 */
	public enum LogLevel {
		Error, Warning, Info, Debug, Trace
	}

	// longest message written in a single verbose log call
	private static final int LOGMSGSIZE = 4000;

	/**
	 * Starts at Error, so only e calls write until an envars load changes it. Because it is public
	 * and static, it can also be assigned directly.
	 */
	public static LogLevel logLevel = LogLevel.Error;

	private String clsName;
	private String tag;

	public Logger(@SuppressWarnings("rawtypes") Class cls) {
		this(cls, null);
	}

	public Logger(@SuppressWarnings("rawtypes") Class cls, String context) {
		// Only the simple name is kept, so classes with the same name in different packages get
		// the same prefix.
		this.clsName = cls.getSimpleName();
		// A null or empty context gives "GALNOFEN". A context of "Ads" gives "GALNOFEN.Ads".
		this.tag = (context == null || context.isEmpty()) ? "GALNOFEN" : "GALNOFEN." + context;
	}

	public static Logger getLogger(@SuppressWarnings("rawtypes") Class cls) {
		return new Logger(cls);
	}

	public static Logger getLogger(@SuppressWarnings("rawtypes") Class cls, String context) {
		return new Logger(cls, context);
	}

	private String getTag() {
		return this.tag;
	}

	/**
	 * A null envars leaves the level unchanged. A missing "galnofen" object or "debugLogLevel" key
	 * resets the level to Error. An unrecognised name, including one in lower case such as
	 * "debug", leaves the level unchanged because the lookup is case-sensitive.
	 */
	private void setDebugLogLevel(JSONObject envars) {
		String dbgLevel = null;
		HashMap<String, LogLevel> dbgLevels = new HashMap<String, LogLevel>();
		dbgLevels.put("ERROR", LogLevel.Error);
		dbgLevels.put("WARNING", LogLevel.Warning);
		dbgLevels.put("INFO", LogLevel.Info);
		dbgLevels.put("DEBUG", LogLevel.Debug);
		dbgLevels.put("TRACE", LogLevel.Trace);
		if (envars != null) {
			JSONObject galnofen = envars.optJSONObject("galnofen");
			if (galnofen != null) {
				dbgLevel = galnofen.optString("debugLogLevel", null);
			}
			if (dbgLevel != null) {
				LogLevel level = dbgLevels.get(dbgLevel);
				if (level != null) {
					setLogLevel(level);
				}
			} else {
				setLogLevel(LogLevel.Error);
			}
		}
	}

	/**
	 * Static and synchronized on the Logger class, so concurrent envars callbacks set the level
	 * one at a time.
	 */
	private synchronized static void setLogLevel(LogLevel logLevel) {
		Logger.logLevel = logLevel;
	}

	public int d(String message) {
		try {
			if (logLevel.compareTo(LogLevel.Debug) >= 0) {
				// Log.d's return value is passed back, while a call filtered out by the level
				// returns 0.
				return Log.d(tag, clsName + " " + Thread.currentThread().getId() + " " + message);
			}
		} catch (Exception e) {
			// A failure while formatting or writing goes to Log.d whatever the current level, and
			// the method then returns 0.
			Log.d(tag, e.getMessage(), e);
		}
		return 0;
	}

	public int d(String message, Throwable tr) {
		try {
			if (logLevel.compareTo(LogLevel.Debug) >= 0) {
				// The message fills a %s slot, so percent signs inside it are not read as format
				// codes.
				String msg = String.format(clsName + " " + Thread.currentThread().getId() + "  %s ", message);
				return Log.d(tag, msg, tr);
			}
		} catch (Exception e) {
			Log.d(tag, e.getMessage(), e);
		}
		return 0;
	}

	public int d(String message, Object... args) {
		try {
			if (logLevel.compareTo(LogLevel.Debug) >= 0) {
				// The prefix and message are joined before formatting, so any percent sign in them
				// is read as a format code, and a bad format is caught below.
				String msg = String.format(clsName + " " + Thread.currentThread().getId() + " " + message, args);
				return Log.d(tag, msg);
			}
		} catch (Exception e) {
			Log.d(tag, e.getMessage(), e);
		}
		return 0;
	}

	public int d(Throwable tr) {
		try {
			if (logLevel.compareTo(LogLevel.Debug) >= 0) {
				// String.format with no arguments just yields the class-and-thread prefix.
				String msg = String.format(clsName + " " + Thread.currentThread().getId() + " ");
				return Log.d(tag, msg, tr);
			}
		} catch (Exception e) {
			Log.d(tag, e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * The callable runs only when Debug is enabled, so an expensive message is never built when it
	 * would be filtered. An exception from call() is caught like any other.
	 */
	public int d(Callable<String> messageObj) {
		try {
			if (logLevel.compareTo(LogLevel.Debug) >= 0) {
				return d(messageObj.call());
			}
		} catch (Exception e) {
			Log.d(tag, e.getMessage(), e);
		}
		return 0;
	}

	public int e(String message) {
		try {
			if (logLevel.compareTo(LogLevel.Error) >= 0) {
				return Log.e(tag, clsName + " " + Thread.currentThread().getId() + " " + message);
			}
		} catch (Exception e) {
			Log.d(tag, e.getMessage(), e);
		}
		return 0;
	}

	public int e(String message, Throwable tr) {
		try {
			if (logLevel.compareTo(LogLevel.Error) >= 0) {
				// This variant and the Throwable and format variants of e, i and w carry the class
				// name but no thread id.
				String msg = clsName + " " + message;
				return Log.e(tag, msg, tr);
			}
		} catch (Exception e) {
			Log.d(tag, e.getMessage(), e);
		}
		return 0;
	}

	public int e(String message, Object... args) {
		try {
			if (logLevel.compareTo(LogLevel.Error) >= 0) {
				String msg = String.format(clsName + " " + message, args);
				return Log.e(tag, msg);
			}
		} catch (Exception e) {
			Log.d(tag, e.getMessage(), e);
		}
		return 0;
	}

	public int e(Throwable tr) {
		try {
			if (logLevel.compareTo(LogLevel.Error) >= 0) {
				String msg = clsName + " ";
				return Log.e(tag, msg, tr);
			}
		} catch (Exception e) {
			Log.d(tag, e.getMessage(), e);
		}
		return 0;
	}

	public int i(String message) {
		try {
			if (logLevel.compareTo(LogLevel.Info) >= 0) {
				return Log.i(tag, clsName + " " + Thread.currentThread().getId() + " " + message);
			}
		} catch (Exception e) {
			Log.d(tag, e.getMessage(), e);
		}
		return 0;
	}

	public int i(String message, Throwable tr) {
		try {
			if (logLevel.compareTo(LogLevel.Info) >= 0) {
				String msg = clsName + " " + message;
				return Log.i(tag, msg, tr);
			}
		} catch (Exception e) {
			Log.d(tag, e.getMessage(), e);
		}
		return 0;
	}

	public int i(String message, Object... args) {
		try {
			if (logLevel.compareTo(LogLevel.Info) >= 0) {
				String msg = String.format(clsName + " " + message, args);
				return Log.i(tag, msg);
			}
		} catch (Exception e) {
			Log.d(tag, e.getMessage(), e);
		}
		return 0;
	}

	public int v(String message) {
		try {
			if (logLevel.compareTo(LogLevel.Trace) >= 0) {
				// Long text is split into pieces. With 9000 characters, 4000 are written and v
				// recurses on "\n" plus the remaining 5000 (5001 characters). That call writes
				// 4000 more and recurses on 1002 characters, which fit in one line.
				if (message.length() > LOGMSGSIZE) {
					// Split pieces carry only the thread id, and the class-name prefix appears
					// only on the final, short piece.
					Log.v(tag, Thread.currentThread().getId() + " " + message.substring(0, LOGMSGSIZE));
					v(("\n") + message.substring(LOGMSGSIZE));
					// After a split the result is 0, not a byte count.
					return 0;
				} else {
					return Log.v(tag, clsName + " " + Thread.currentThread().getId() + " " + message);
				}
			}
		} catch (Exception e) {
			Log.d(tag, e.getMessage(), e);
		}
		return 0;
	}

	public int v(String message, Object... args) {
		try {
			if (logLevel.compareTo(LogLevel.Trace) >= 0) {
				// Formats first and then hands the text to v(String), so long formatted output is
				// split the same way.
				return v(String.format(message, args));
			}
		} catch (Exception e) {
			Log.d(tag, e.getMessage(), e);
		}
		return 0;
	}

	public int v(Throwable e) {
		try {
			if (logLevel.compareTo(LogLevel.Trace) >= 0) {
				String msg = String.format(clsName + " " + Thread.currentThread().getId() + " ");
				return Log.v(tag, msg, e);
			}
		} catch (Exception ex) {
			// Unlike the other methods, a failure here is reported through Log.v.
			Log.v(tag, ex.getMessage(), ex);
		}
		return 0;
	}

	public int w(String message) {
		try {
			if (logLevel.compareTo(LogLevel.Warning) >= 0) {
				return Log.w(tag, clsName + " " + Thread.currentThread().getId() + " " + message);
			}
		} catch (Exception e) {
			Log.d(tag, e.getMessage(), e);
		}
		return 0;
	}

	public int w(String message, Throwable tr) {
		try {
			if (logLevel.compareTo(LogLevel.Warning) >= 0) {
				String msg = clsName + " " + message;
				return Log.w(tag, msg, tr);
			}
		} catch (Exception e) {
			Log.d(tag, e.getMessage(), e);
		}
		return 0;
	}

	public int w(String message, Object... args) {
		try {
			if (logLevel.compareTo(LogLevel.Warning) >= 0) {
				String msg = String.format(clsName + " " + message, args);
				return Log.w(tag, msg);
			}
		} catch (Exception e) {
			Log.d(tag, e.getMessage(), e);
		}
		return 0;
	}

	public int w(Throwable tr) {
		try {
			if (logLevel.compareTo(LogLevel.Warning) >= 0) {
				// Passes only the Throwable, so this line has neither the class-name nor the
				// thread-id prefix.
				return Log.w(tag, tr);
			}
		} catch (Exception e) {
			Log.d(tag, e.getMessage(), e);
		}
		return 0;
	}
}
