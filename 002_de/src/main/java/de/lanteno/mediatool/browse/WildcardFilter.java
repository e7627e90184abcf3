/*
 * Filters view items by a glob-style pattern that PredicateFilter.globToPattern compiles once in
 * the constructor. An item matches when the pattern fits its lowercased name, or failing that its
 * format name, or its format details.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Strings;

import de.lanteno.media.components.index.MetadataType;

import java.util.regex.Pattern;

public class WildcardFilter extends AbstractFilter {
	private final String pattern;

	private final PatternType type;
	
	private final Pattern compiled;

	WildcardFilter(String pattern, PatternType type) {
		super(MetadataType.FILE_DATA);
		this.pattern = pattern;
		this.type = type;
		this.compiled = PredicateFilter.globToPattern(pattern);
	}

	public String getPattern() {
		return pattern;
	}

	public boolean matches2(ViewItem data) {
		// Each candidate is lowercased before matching, and matches requires the whole string to
		// fit the pattern, not just a substring.
		if (compiled.matcher(data.getName().toLowerCase()).matches()) {
			return true;
		} else {
			String format = data.getFormatName();
			// A null or empty format name or details string is skipped, not matched.
			if (Strings.isNullOrEmpty(format) == false) {
				if (compiled.matcher(format.toLowerCase()).matches()) {
					return true;
				}				
			}
			String details = data.getFormatDetails();
			if (Strings.isNullOrEmpty(details) == false) {
				if (compiled.matcher(details.toLowerCase()).matches()) {
					return true;
				}				
			}
			return false;			
		}
	}

	@Override
	public boolean equals(Object other) {
		// Equality rests on the pattern text alone. Besides another WildcardFilter, a String equal
		// to the pattern also compares equal, and hashCode uses the same text.
		if (other instanceof WildcardFilter) {
			return pattern.equals(((WildcardFilter) other).pattern);
		}
		return pattern.equals(other);
	}

	@Override
	public int hashCode() {
		return pattern.hashCode();
	}

	@Override
	public String toString() {
		return getPattern();
	}

	@Override
	public boolean apply(Object input) {
		return matches2((ViewItem) input);
	}

}
