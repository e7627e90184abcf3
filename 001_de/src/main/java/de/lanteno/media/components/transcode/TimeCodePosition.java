/*
 * Nine timecode anchor spots: three rows by left, centre and right.
 */
package de.lanteno.media.components.transcode;

public enum TimeCodePosition {

	TOP_LEFT,
	TOP_CENTER,
	TOP_RIGHT,
	LEFT,
	CENTER,
	RIGHT,
	BOTTOM_LEFT,
	BOTTOM_CENTER,
	BOTTOM_RIGHT;




}
