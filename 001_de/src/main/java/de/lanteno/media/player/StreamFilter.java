package de.lanteno.media.player;

import de.lanteno.media.av.AspectRatio;

/**
 * This interface is used to describe the common behavior of stream
 * filters.
 *
 */
public interface StreamFilter {
	
	public void setAspectRatio(AspectRatio ratio);
	
	public void reset();
	
	public boolean isEnabled();
	
}
