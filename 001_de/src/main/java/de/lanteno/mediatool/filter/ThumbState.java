/*
 * Progress of one cached thumbnail entry, set by the renderer and frame listener.
 */
package de.lanteno.mediatool.filter;

enum ThumbState {
	NONE,
	COMPUTING,
	DONE,
	FAILED,
	;
}
