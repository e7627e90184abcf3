/*
 * Four fit mode constants with no behavior of their own.
 */
package de.lanteno.media.codec;

public enum FitMode
{
	EXACT,
	BOXFIT_KEEP_ASPECT_RATIO,
	BOXFIT_ZOOM,
	BOXFIT_LETTERBOX
}
