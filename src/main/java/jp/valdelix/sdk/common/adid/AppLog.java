/*
 * Wraps android.util.Log for the SDK, gating every write on the configured environment so nothing
 * is logged in RELEASE. logMessage adds a time stamp and tags each line with the calling class and
 * method, taken from the current stack. logException writes an exception's class and message, then
 * each stack frame, as separate logMessage lines.
 */
package jp.valdelix.sdk.common.adid;

import android.text.TextUtils;

import jp.valdelix.sdk.common.SdkConfig;
import jp.valdelix.sdk.common.AdConstants.Environment2;

public class AppLog {

	protected enum Level {
		VERBOSE, DEBUG, INFO, WARN, ERROR;
	}

	public static int debug(String tag, String msg) {
		return log(Level.DEBUG, tag, msg, null);
	}

	public static int error(String tag, String msg) {
		return log(Level.ERROR, tag, msg, null);
	}

	public static String getCaller() {
		// With the frames Android reports, depth 5 skips the stack-trace frames plus
		// getCallerName, getCaller and logMessage, so the tag names the method that called
		// logMessage.
		return getCallerName(5);
	}

	public static String getCallerName(int level) {
		if (!isLoggable())
			return "";

		StackTraceElement[] list = Thread.currentThread().getStackTrace();
		StackTraceElement elm = null;
		if (list.length == 0) {
			elm = null;
		} else if (list.length <= level) {
			elm = list[list.length - 1];
		} else {
			elm = list[level];
		}
		if (elm == null) {
			return "";
		} else {
			// Keeps only the simple class name, e.g. class "a.b.AdIdStorage" and method "findAdId"
			// give "AdIdStorage.findAdId".
			return elm.getClassName().substring(elm.getClassName().lastIndexOf(".") + 1) + "." + elm.getMethodName();
		}
	}

	protected static int log(Level level, String tag, String msg, Throwable tr) {
		if (!isLoggable())
			return 0;
		// VERBOSE falls through to default and writes nothing.
		switch (level) {
		case DEBUG:
			if (tr == null)
				return android.util.Log.d(tag, msg);
			else
				return android.util.Log.d(tag, msg, tr);
		case INFO:
			/* デバッグ以外の場合はサンドボックスでは出さない。 */
			if ((!SdkConfig.isDebug()) && (SdkConfig.getEnvironment() == Environment2.SANDBOX)) {
				// The break leads to return 0, so INFO lines are dropped in SANDBOX unless debug
				// is on.
				break;
			}
			if (tr == null)
				return android.util.Log.i(tag, msg);
			else
				return android.util.Log.i(tag, msg, tr);
		case WARN:
			if (tr == null)
				return android.util.Log.w(tag, msg);
			else
				return android.util.Log.w(tag, msg, tr);
		case ERROR:
			if (tr == null)
				return android.util.Log.e(tag, msg);
			else
				return android.util.Log.e(tag, msg, tr);
		default:
			break;
		}
		return 0;

	}

	public static void logMessage(String message) {
		String msg = "[" + CommonUtil.getTimeString() + "] " + message;
		debug(getCaller(), msg);
	}

	protected static boolean isLoggable() {
		// RELEASE is checked first and overrides the debug flag; the flag matters only for
		// environments other than the three named here.
		if (SdkConfig.getEnvironment() == Environment2.RELEASE) {
			return false;
		} else if (SdkConfig.getEnvironment() == Environment2.DEVELOP) {
			return true;
		} else if (SdkConfig.getEnvironment() == Environment2.SANDBOX) {
			return true;
		} else if (SdkConfig.isDebug()) {
			return true;
		}
		return false;
	}

	protected static void logStackTrace(Throwable exception) {
		if (!isLoggable()) {
			return;
		}

		StackTraceElement[] list = exception.getStackTrace();
		logMessage(exception.getClass().getName() + ": " + exception.getMessage());
		// Each frame becomes its own line, e.g. "   at Foo.bar(Foo.java:12)", or "(unknown
		// source)" when the frame has no file name.
		for (StackTraceElement l : list) {
			String className = l.getClassName();
			String methodName = l.getMethodName();
			String fileName = l.getFileName();
			int lineNumber = l.getLineNumber();
			StringBuilder sb = new StringBuilder();

			sb.append("   at ").append(className);
			if (!TextUtils.isEmpty(methodName)) {
				sb.append(".").append(methodName);
			}
			sb.append("(");
			if (!TextUtils.isEmpty(fileName)) {
				sb.append(fileName).append(":").append(lineNumber);
			} else {
				sb.append("unknown source");
			}
			sb.append(")");
			logMessage(sb.toString());
		}
	}

	public static void logException(Throwable exception) {
		logStackTrace(exception);
	}

}
