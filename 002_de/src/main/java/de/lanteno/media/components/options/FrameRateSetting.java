package de.lanteno.media.components.options;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.FrameRate;

/**
 * Holds a frame rate setting for an instance.
 *
 */
public class FrameRateSetting extends PresetAttribute<FrameRateOption> {

    /** Custom frame rate. */
    private FrameRate customFrameRate;
    
    /**
     * Constructor. Sets value to {@link FrameRateOption#LIKE_SOURCE}.
     */
    public FrameRateSetting() {
        super(FrameRateOption.LIKE_SOURCE);
    }

    /**
     * Sets a predefined frame rate matching the given one or
     * a custom one if no predefined matches.
     * @param frameRate frame rate to predefine
     */
    public void setFrameRate(FrameRate frameRate) {
        // A null rate fails with NullPointerException.
        Preconditions.checkNotNull(frameRate, "null custom frame rate not allowed");
        for (FrameRateOption option : FrameRateOption.values()) {
            // Only fixed rates can match, since resolve(null) is null for LIKE_SOURCE and CUSTOM.
            // For example, a rate equal to FrameRate.PAL becomes PAL, not CUSTOM.
            if (frameRate.equals(option.resolve(null))) {
                setValue(option);
                return;
            }
        }
        customFrameRate = frameRate;
        setValue(FrameRateOption.CUSTOM);
    }
    
    /**
     * Returns the frame rate wanted.
     * @param sourceFrameRate the frame rate to return if option is {@link FrameRateOption#LIKE_SOURCE}
     * @return the frame rate wanted
     */
    public FrameRate resolveFrameRate(FrameRate sourceFrameRate) {
        // For LIKE_SOURCE the argument is returned as given, even when null.
        return FrameRateOption.CUSTOM == getValue() ? customFrameRate : getValue().resolve(sourceFrameRate);
    }

    @Override
    public void setValue(FrameRateOption value) {
        if (FrameRateOption.CUSTOM != value) {
            customFrameRate = null;
        }
        super.setValue(value);
    }

    @Override
    public FrameRateSetting copy() {
        return (FrameRateSetting) super.copy();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // The custom rate joins the base hash, matching the extra check in equals.
        int result = super.hashCode();
        result = prime * result + ((customFrameRate == null) ? 0 : customFrameRate.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // The exact class must match, so a subclass instance never equals this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        FrameRateSetting other = (FrameRateSetting) obj;
        if (customFrameRate == null) {
            if (other.customFrameRate != null) {
                return false;
            }
        } else if (!customFrameRate.equals(other.customFrameRate)) {
            return false;
        }
        return true;
    }
}
