/*
 * Holds a preset's frame-rate choice, starting at LIKE_SOURCE, plus a custom rate that setValue
 * clears for any choice other than CUSTOM. setCustomFrameRate selects a fixed option when one
 * matches; otherwise it stores the rate and selects CUSTOM.
 */
package de.lanteno.media.components.transcode;

import com.google.common.base.Preconditions;
import de.lanteno.media.av.FrameRate;

public class FrameRateSetting extends PresetAttribute<FrameRateOption> {

	private FrameRate customFrameRate;

	public FrameRateSetting() {
		super(FrameRateOption.LIKE_SOURCE);
	}

    public void setCustomFrameRate(FrameRate frameRate) {
        Preconditions.checkNotNull(frameRate, "null custom frame rate not allowed");

        for (FrameRateOption value : FrameRateOption.values()) {
            // resolve(null) gives null for LIKE_SOURCE and CUSTOM, so only fixed options can
            // match; passing FrameRate.FPS_25 selects PAL and leaves no custom rate.
            if (frameRate.equals(value.resolve(null))) {
                setValue(value);
                return;
            }
        }

        customFrameRate = frameRate;
        setValue(FrameRateOption.CUSTOM);
    }

    public FrameRate resolve(FrameRate sourceFrameRate) {
        // Every choice except CUSTOM defers to the enum, so LIKE_SOURCE returns the caller's
        // source rate unchanged.
        return FrameRateOption.CUSTOM == getValue() ? customFrameRate : getValue().resolve(sourceFrameRate);
    }


    @Override
    public void setValue(FrameRateOption value) {
        if (FrameRateOption.CUSTOM != value) {
            customFrameRate = null;
        }
        super.setValue(value);
    }


    public FrameRateSetting copy() {
		return (FrameRateSetting) super.duplicate();
	}

	@Override
	public PresetAttribute<FrameRateOption> duplicate() {
		return copy();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// The custom rate is mixed into the parent hash because equals compares it too.
		int result = super.hashCode();
		result = prime * result + ((customFrameRate == null) ? 0 : customFrameRate.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		FrameRateSetting other = (FrameRateSetting) obj;
		if (customFrameRate == null) {
			if (other.customFrameRate != null)
				return false;
		} else if (!customFrameRate.equals(other.customFrameRate))
			return false;
		return true;
	}
}
