/*
 * Lowercases text with English locale rules, so the result doesn't vary with the default locale.
 */
package de.lanteno.media.components.index;

import java.util.Locale;

public class Strings2 {
	
	public static String lowercase(String val) {
		return val.toLowerCase(Locale.ENGLISH);
	}
}
