/*
 * Holds a preset's aspect-ratio choice, starting at LIKE_SOURCE, plus a custom ratio. The custom
 * ratio is kept only while the choice is CUSTOM, because the overridden setValue clears it for any
 * other choice.
 */
package de.lanteno.media.components.transcode;

import de.lanteno.media.av.AspectRatio;

import java.util.Objects;

public class AspectRatioSetting extends PresetAttribute<AspectRatioOption> {

	private AspectRatio customAspectRatio;

	public AspectRatioSetting() {
		super(AspectRatioOption.LIKE_SOURCE);
	}


    /**
     * A ratio equal to a fixed option selects that option. resolve(null) gives null for
     * LIKE_SOURCE, PHYSICAL and CUSTOM, so only A_16_9 and A_4_3 can match; passing
     * AspectRatio.WIDESCREEN_16_9 selects A_16_9, and any other ratio is stored as custom.
     */
    public void setCustomAspectRatio(AspectRatio aspectRatio) {
        for (AspectRatioOption value : AspectRatioOption.values()) {
            if (aspectRatio.equals(value.resolve(null))) {
                setValue(value);
                return;
            }
        }

        customAspectRatio = aspectRatio;
        setValue(AspectRatioOption.CUSTOM);
    }

    public AspectRatio resolve(AspectRatio sourceAspectRatio) {
        AspectRatioOption currentOption = getValue();

        // A null choice and PHYSICAL both give null; LIKE_SOURCE and the fixed choices defer to
        // the enum's resolve.
        if (currentOption == null || currentOption == AspectRatioOption.PHYSICAL) {
            return null;
        } else if (currentOption == AspectRatioOption.CUSTOM) {
            return customAspectRatio;
        } else {
            return currentOption.resolve(sourceAspectRatio);
        }
    }


    @Override
    public void setValue(AspectRatioOption value) {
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

    public AspectRatioSetting copy() {
		try {
			return (AspectRatioSetting) clone();
		} catch (CloneNotSupportedException cnse) {
			throw new Error(cnse);
		}
	}

	@Override
	public PresetAttribute<AspectRatioOption> duplicate() {
		return copy();
	}

}
