package de.lanteno.media.player;

import de.lanteno.media.av.PointF;

/**
 * Controls where the video picture sits in the panel (pivot) and how it is scaled, including
 * auto-fit on resize.
 */
public interface VideoView {

	/**
	 * Sets the pivot point of the image. This point determines the top
	 * left position of the image, positive offset from the top left of 
	 * the panel.
	 * 
	 * @param pivot
	 */
	public void setPivot(PointF pivot);
	
	/**
	 * Returns the image pivot point, specifying the translation of the top
	 * left of the image from the top left of the panel in pixels.
	 */
	public PointF getPivot();
	
	public void setScale(float scale);
	
	public void setScale(float scale, float centerX, float centerY);
	
	/**
	 * Returns the horizontal scaling value.
	 * @return the horizontal scaling value
	 */
	public float getScaleX();
	
	/**
	 * Returns the scale at which the picture fits the view.
	 */
	public float getFitScale();

	/**
	 * Returns the fit scale relative to the picture's base scale.
	 */
	public float getFitScaleRatio();

	/**
	 * Returns the maximum scale factor for the video.
	 */
	public float getMaxScale();
	
	/**
	 * Enables/disables auto-fit mode of this view. If enabled,
	 * the video picture will be scaled when the view is resized.
	 * @param value
	 */
	public void setAutoFit(boolean value);
	
	/**
	 * Returns true if auto-fit mode is currently enabled. In auto-fit
	 * mode, the picture is always fitted into the view.
	 * @return true if auto-fit mode is enabled
	 */
	public boolean isAutoFit();
	
	/**
	 * Registered listeners are notified through scaleChanged with the new scale value.
	 */
	public void addScaleListener(ScaleListener l);
	
	public void removeScaleListener(ScaleListener l);

}
