/*
 * Span filter modes: all items, only spanned items, or only non-spanned items.
 */
package de.lanteno.mediatool.browse;

public enum SpanMode {
	ALL, SPANNED, NON_SPANNED
}
