package de.lanteno.mediatool.filter;

import java.util.regex.Pattern;

/**
 * Matches a text against the search text of a TextFilter: ignoring case, anywhere in the text, with
 * '*' standing for any characters (see MediaFilter.wildcardToPattern).
 */
class TextMatcher {

	private final Pattern pattern;

	TextMatcher(String text) {
		this.pattern = MediaFilter.wildcardToPattern(text);
	}

	boolean matches(String s) {
		return pattern.matcher(s.toLowerCase()).matches();
	}
}
