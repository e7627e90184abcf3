/*
 * Per-keyframe image, preview, time range and thumbnail state, starting at NONE.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.time.TimeValue;

import java.awt.image.BufferedImage;

class KeyframeState {
	BufferedImage image, previewImage;
	TimeValue startFrame, endFrame;
	ThumbState state = ThumbState.NONE;
}
