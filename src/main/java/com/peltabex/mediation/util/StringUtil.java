/*
 * Joins strings with a delimiter: ["a", "b"] with "," gives "a,b".
 */
package com.peltabex.mediation.util;

import java.util.List;

public class StringUtil {
	public static String join(List<String> parts, String delimiter) {
		return String.join(delimiter, parts);
	}
}
