/*
 * Whether batch output keeps each source's size or uses the entered size.
 */
package de.lanteno.mediatool.batch;

enum ResolutionPolicy {
	LIKE_SOURCE, CUSTOM;
}
