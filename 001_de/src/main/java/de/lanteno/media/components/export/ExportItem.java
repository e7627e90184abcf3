/*
 * Supplies per-item extraction settings for an export. Subclasses must say whether default and
 * subclip markers apply. Every other setting has a default: box-fit scaling that keeps the aspect
 * ratio, automatic rotation, no exact timestamps, no container dimension and null dimensions.
 */
package de.lanteno.media.components.export;

import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.Rotation;

public abstract class ExportItem {
	
	protected abstract boolean hasSubclip();
	
	protected abstract boolean hasDefault();
	
	protected boolean isExactTimestamps() {
		return false;
	}
	
	public ScaleMode getScalingStrategy() {
		return ScaleMode.BOXFIT_KEEP_ASPECT_RATIO;
	}
	
	public Rotation getRotationPolicy() {
		return Rotation.AUTOMATIC;
	}
	
	protected Dimension2 getThumbnailDimension() {
		return null;
	}
	
	protected boolean isUseContainerDimension() {
		return false;
	}

	protected Dimension2 getKeyFrameDimension() {
		return null;
	}
}
