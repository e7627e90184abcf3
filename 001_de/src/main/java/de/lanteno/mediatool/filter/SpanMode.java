/*
 * Three span choices that SpanFilter turns into item tests.
 */
package de.lanteno.mediatool.filter;

public enum SpanMode {
	ALL,SPANNED, 
	NON_SPANNED,
	}
