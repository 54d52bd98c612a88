/*
 * Random picks share one static Random: each get draws an index with getInt and returns that
 * element, or null when the array or list is null or empty.
 */
package com.pelvevik.yoga.util;

import java.util.List;
import java.util.Random;

public class Rand {

	private static final Random rand = new Random();

	public static <T> T get(T[] array) {
		if (array == null || array.length == 0) {
			return null;
		}
		return array[getInt(array.length)];
	}

	public static <T> T get(List<T> list) {
		if (list == null || list.size() == 0) {
			return null;
		}
		return list.get(getInt(list.size()));
	}

	public static int getInt(int max) {
		return rand.nextInt(max);
	}

	public static int getInt(int min, int max) {
		return rand.nextInt(max - min) + min;
	}

}
