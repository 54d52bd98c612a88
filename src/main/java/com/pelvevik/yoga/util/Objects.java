package com.pelvevik.yoga.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Objects {

	private Objects() { // private constructor in utility class
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	// Null-safe equals: two nulls are equal.
	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}

	public static String toString(Object o) {
		return String.valueOf(o);
	}

	// An unmodifiable copy, so later changes to the source do not show through.
	public static <T> List<T> immutableList(List<? extends T> list) {
		return Collections.unmodifiableList(new ArrayList<T>(list));
	}

	public static <K, V> Map<K, V> immutableMap(Map<? extends K, ? extends V> map) {
		return Collections.unmodifiableMap(new HashMap<K, V>(map));
	}
}
