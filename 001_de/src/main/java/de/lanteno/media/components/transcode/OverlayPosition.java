/*
 * The four corner positions an OverlaySettings can hold.
 */
package de.lanteno.media.components.transcode;

public enum OverlayPosition {

	TOP_LEFT,
	TOP_RIGHT,
	BOTTOM_LEFT,
	BOTTOM_RIGHT;


}
