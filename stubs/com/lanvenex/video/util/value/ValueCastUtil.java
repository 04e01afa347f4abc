/*
 * Stand-in for the TV app's value parsing helper, which no registry serves: a text that is not a
 * number gives 0.
 */
package com.lanvenex.video.util.value;

public class ValueCastUtil {

	public static float parseFloat(String value) {
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException | NullPointerException e) {
			return 0;
		}
	}
}
