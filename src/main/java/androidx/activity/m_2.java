/*
 * Static helpers: string concatenation, argument checks that throw, and two-entry map filling. The
 * null check walks the current stack to name the calling method in its message. Both
 * NullPointerException paths first pass the exception and the class name of w3.c_2 to w3.c_2.g,
 * then throw it.
 */
package androidx.activity;

import androidx.recyclerview.widget.RecyclerView;

import i1.h0_2;

import java.util.HashMap;

abstract public class m_2 {

	public static String c(StringBuilder sb, String first, String second) {
		sb.append(first);
		sb.append(second);
		return sb.toString();
	}

	public static String a(RecyclerView recyclerView, StringBuilder sb) {
		sb.append(recyclerView.y());
		return sb.toString();
	}

	/**
	 * Throws ClassCastException for any non-null object; null passes silently.
	 */
	public static void h(Object obj) {
		if (obj != null)
			throw new ClassCastException();
	}

	/**
	 * Does nothing unless requiredTag is 0. Needs a w3.c_2 frame on the stack: it finds the first
	 * such frame, skips the consecutive run of them, and names the frame just after.
	 */
	public static void i(String param, int requiredTag) {
		if (requiredTag != 0)
			return;
		StackTraceElement[] frames = Thread.currentThread().getStackTrace();
		String className = w3.c_2.class.getName();
		int idx = 0;
		// Skip to the first frame of the checking class, then past it to its caller.
		while (!frames[idx].getClassName().equals(className)) {
			idx++;
		}
		while (frames[idx].getClassName().equals(className)) {
			idx++;
		}
		StackTraceElement target = frames[idx];
		String msg = "Parameter specified as non-null is null: method " + target.getClassName() + "."
				+ target.getMethodName() + ", parameter " + param;
		NullPointerException ex = new NullPointerException(msg);
		w3.c_2.g(ex, w3.c_2.class.getName());
		throw ex;
	}

	public static String b(String prefix, int value) {
		return new StringBuilder(prefix).append(value).toString();
	}

	public static void j(String prefix, String value, String logTag) {
		h0.b_2.o(logTag, new StringBuilder(prefix).append(value).toString());
	}

	public static void e(int code, String prefix, String logTag) {
		h0.b_2.o(logTag, new StringBuilder(prefix).append(code).toString());
	}

	/**
	 * Throws only when code is 0.
	 */
	public static void d(int code) {
		if (code == 0) {
			NullPointerException ex = new NullPointerException();
			w3.c_2.g(ex, w3.c_2.class.getName());
			throw ex;
		}
	}

	/**
	 * The ints are autoboxed; if key1 equals key2, second overwrites first.
	 */
	public static void f(int first, HashMap map, String key1, int second, String key2) {
		map.put(key1, first);
		map.put(key2, second);
	}

	public static void g(e0.o_2 factory, h0_2 callback) {
		callback.b(new e0.p_2(factory));
	}
}
