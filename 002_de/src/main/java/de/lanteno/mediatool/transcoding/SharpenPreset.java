package de.lanteno.mediatool.transcoding;

import de.lanteno.media.components.transcode.OverlaySpec;

/**
 * SOFT_BLUR passes -1 as its third and sixth values, and UPSCALE_CORRECTION passes 1 and .5.
 * SOFT_SHARPENING uses the no-argument defaults.
 */
enum SharpenPreset {
    SOFT_SHARPENING    (new OverlaySpec()),
    SOFT_BLUR          (new OverlaySpec(5,5,-1f,5,5,-1f)),
    UPSCALE_CORRECTION (new OverlaySpec(5,5,1f,5,5,.5f));

    private OverlaySpec settings;

    public OverlaySpec getSettings() {
        return settings;
    }

    private SharpenPreset(OverlaySpec settings) {
        this.settings = settings;
    }
}
