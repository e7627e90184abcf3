/*
 * Lists how a tag filter tests tags: any tag, no tag, or a matching tag.
 */
package de.lanteno.mediatool.browse;

public enum TagMatchMode {
	ANY, NONE, MATCHING
}
