/*
 * Modes for saving tags: ADD merges into each file's existing tags, REPLACE clears them first.
 */
package de.lanteno.mediatool.sampledb;

enum EditMode {
	ADD, REPLACE
}
