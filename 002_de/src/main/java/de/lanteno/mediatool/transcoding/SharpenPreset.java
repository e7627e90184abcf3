package de.lanteno.mediatool.transcoding;

import de.lanteno.media.components.options.SharpenSettings;

/**
 * SOFT_BLUR passes -1 as its third and sixth values, and UPSCALE_CORRECTION passes 1 and .5.
 * SOFT_SHARPENING uses the no-argument defaults.
 */
enum SharpenPreset {
    SOFT_SHARPENING    (new SharpenSettings()),
    SOFT_BLUR          (new SharpenSettings(5,5,-1f,5,5,-1f)),
    UPSCALE_CORRECTION (new SharpenSettings(5,5,1f,5,5,.5f));

    private SharpenSettings settings;

    public SharpenSettings getSettings() {
        return settings;
    }

    private SharpenPreset(SharpenSettings settings) {
        this.settings = settings;
    }
}
