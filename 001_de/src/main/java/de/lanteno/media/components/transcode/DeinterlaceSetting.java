/*
 * Holds whether deinterlacing is on and with which mode, and derives how many output frames each
 * input frame yields.
 */
package de.lanteno.media.components.transcode;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.encoder.DeinterlaceMode;

class DeinterlaceSetting {
    final boolean enabled;
    final DeinterlaceMode mode;
    
    int getFieldCount() {
    	// Gives 2 only when deinterlacing is enabled with one of the two frame-per-field modes. A
    	// disabled setting or any other mode gives 1.
    	if (enabled && (DeinterlaceMode.FRAME_FOR_EACH_FIELD == mode || DeinterlaceMode.FRAME_FOR_EACH_FIELD_NO_SPATIAL == mode)) {
    		return 2;
    	} else {
    		return 1;
    	}
    }
    
    DeinterlaceSetting(boolean enabled, DeinterlaceMode mode) {
    	// The mode may be null only while deinterlacing is disabled; otherwise
    	// IllegalArgumentException is thrown.
    	Preconditions.checkArgument(!enabled || (mode != null), "No deinterlace mode specified");
    	this.enabled = enabled;
    	this.mode = mode;
    }
}
