/*
 * Static logger that sends messages to android.util.Log under a tag built from the app name, and
 * prints to standard output when that class can't be loaded. init must run first, since tag starts
 * null. init also turns debug output off, so every debug overload prints nothing until
 * setForceDebugLog(true) is called. Each message is prefixed with the caller's file and line.
 */
package jp.co.evrevan.framework;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import jp.co.evrevan.framework.util.FrameworkUtility;

public class DLog {

	public static void init(Context context) {
		tag = "default_log";
		setAppname(context.getPackageName());
		setForceDebugLog(false);
		setPrintThreadId(false);
	}

	public static void setAppname(String app_name) {
		tag = app_name + "_log";
	}

	public static void info(String msg) {
		msg = _make_message(msg);
		try {
			Log.i(tag, msg);
		}
		catch(NoClassDefFoundError exception) {
			System.out.println(msg);
		}
	}

	public static void setForceDebugLog(boolean b) {
		enable_force_debug_log = b;
	}

	public static void setPrintThreadId(boolean b) {
		enable_print_threadid = b;
	}

	public static void debug(String msg) {
		_debug(msg);
	}
	
	public static void debug(byte[] data) {
		_debug(FrameworkUtility.hexString(data, true));
	}

	public static void debug(ArrayList<?> array) {
		Iterator<?> iterator = array.iterator();

		while (iterator.hasNext()) {
			Object obj = iterator.next();

			if (obj == null) {
				continue;
			}

			_debug(obj.toString());
		}
	}

	public static void debug(Map<?,?> map) {
		Set<?> settings = map.entrySet();
		Iterator<?> it = settings.iterator();
		while(it.hasNext()){
			Map.Entry<?, ?>entry = (Entry<?, ?>)it.next();
			Object key   = entry.getKey();
			Object value = entry.getValue();
			// Entries with null values are skipped, and the rest print as "key : value".
			if(value == null) continue;
			_debug(key.toString() + " : " + value.toString());
		}
	}

	public static void debug(int code) {
		debug("" + code);
	}

	public static void debug(String[] msgs) {
		for(String msg : msgs) {
			if(msg != null) _debug(msg);
		}
	}

	private static void _debug(String msg) {
		if(enable_force_debug_log == false) return;

		msg = _make_message(msg);
		try {
			Log.d(tag, msg);
		}
		catch(NoClassDefFoundError exception) {
			System.out.println(msg);
		}

		if(enable_print_stacktrace_by_debug) printStackTrace();
	}

	public static void printStackTrace() {
		new Throwable().printStackTrace();
	}

	public static void error(String msg) {
		try {
			msg = _make_message(msg);
			Log.e(tag, msg);
		}
		catch(NoClassDefFoundError exception) {
			// Without android.util.Log, errors print as the stack trace of a new Exception, which
			// points here rather than at the caller.
			Exception e = new Exception(msg);
			e.printStackTrace();
		}
	}

	public static void error(Exception e) {
		try {
			String msg = "";
			// Logs an empty message, so the exception's stack trace carries the detail.
			Log.e(tag , msg, e);
		}
		catch(NoClassDefFoundError exception) {
			e.printStackTrace();
		}
	}

	private static String _make_message(String msg)	{
		String ret = "";
		if(msg == null) msg = ret;

		Throwable t = new Throwable();
		StackTraceElement element[] = t.getStackTrace();

		String myclass = element[0].getClassName(); // DLog.java
		for(StackTraceElement ste : element) {
			String classname = ste.getClassName();
			if(classname.equals(myclass) || classname.equals("java.lang.reflect.Method")) continue;

			if(enable_print_threadid) {
				ret += "[" + Thread.currentThread().getId() + "]";
			}

			msg = ret + "[" + ste.getFileName() + ":" + ste.getLineNumber() + "] " + msg;

			break;
		}

		return msg;
	}

	private static String tag = null;
	private static boolean enable_force_debug_log  = false;
	private static boolean enable_print_threadid = false;
	private static boolean enable_print_stacktrace_by_debug = false;

}
