package de.lanteno.media.components.options;

import de.lanteno.media.codec.AspectRatio;

import java.util.Objects;

/**
 * Presetting the aspect ratio of a video track.
 *
 */
public class AspectRatioSetting extends PresetAttribute<AspectRatioOption> {
 
    /**
     * Custom aspect ratio in case of {@link AspectRatioOption#CUSTOM}.
     */
    private AspectRatio customAspectRatio;

    /**
     * Constructor. Presets like_source aspect ratio.
     */
    public AspectRatioSetting() {
        super(AspectRatioOption.LIKE_SOURCE);
    }

    /**
     * Preset an aspect ratio.
     * @param aspectRatio aspect ratio
     */
    public void setAspectRatio(AspectRatio aspectRatio) {
        // resolve(null) is null for PHYSICAL, LIKE_SOURCE and CUSTOM, so only fixed ratios can
        // match here. A null argument throws NullPointerException.
        for (AspectRatioOption option : AspectRatioOption.values()) {
            if (aspectRatio.equals(option.resolve(null))) {
                setValue(option);
                return;
            }
        }
        // setValue keeps customAspectRatio only for CUSTOM, so this value survives the call below.
        customAspectRatio = aspectRatio;
        setValue(AspectRatioOption.CUSTOM);
    }

    /**
     * Retrieve the aspect ratio that is predefined.
     * @param sourceAspectRatio returned if like_source aspect ratio is predefined
     * @return predefined aspect ratio or null if physical or none has been predefined
     * @see #setAspectRatio(AspectRatio)
     */
    public AspectRatio resolveAspectRatio(AspectRatio sourceAspectRatio) {
        AspectRatioOption option2 = getValue();
        // An unset value or PHYSICAL returns null, not the source ratio.
        if ((option2 == null) || (option2 == AspectRatioOption.PHYSICAL)) {
            return null;
        } else if (option2 == AspectRatioOption.CUSTOM) {
            return customAspectRatio;
        } else {
            return option2.resolve(sourceAspectRatio);
        }
    }

    @Override
    public void setValue(AspectRatioOption value) {
        // Any non-CUSTOM option drops the custom ratio, so a stale value cannot reappear after
        // switching back.
        if (AspectRatioOption.CUSTOM != value) {
            customAspectRatio = null;
        }
        super.setValue(value);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(customAspectRatio, ((AspectRatioSetting) o).customAspectRatio);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(customAspectRatio);
    }

    @Override
    public AspectRatioSetting copy() {
        try {
            return (AspectRatioSetting) this.clone();
        } catch (CloneNotSupportedException e) {
            // impossible
            throw new Error(e);
        }
    }
}
