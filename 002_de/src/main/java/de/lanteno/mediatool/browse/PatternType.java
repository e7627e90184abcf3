/*
 * Lists the pattern syntaxes a wildcard filter can be given; WILDCARD is the only one.
 */
package de.lanteno.mediatool.browse;

public enum PatternType {
	WILDCARD;
}
