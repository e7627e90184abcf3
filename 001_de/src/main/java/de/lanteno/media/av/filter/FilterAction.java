package de.lanteno.media.av.filter;

/**
 * Whether a filter applies to a stream or lets it pass untouched.
 */
public enum FilterAction {
	APPLY,
	IGNORE
}
