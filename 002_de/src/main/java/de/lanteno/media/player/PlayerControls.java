/*
 * Control surface for a player: video surface position, scale, colour as brightness, contrast and
 * saturation, muting, and scale-change listeners.
 */
package de.lanteno.media.player;

import de.lanteno.media.codec.PointF;

public interface PlayerControls {
	void setVideoSurface(PointF p);
	PointF getVideoSurface();

	void setScale(float scale);
	
	void setColor(float brightness, float contrast, float saturation);
	float getBrightness();
	float getContrast();
	float getSaturation();
	
	void setMuted(boolean flag);
	boolean isMuted();
	
	void addScaleListener(ScaleListener sl);
	void removeScaleListener(ScaleListener sl);
}
