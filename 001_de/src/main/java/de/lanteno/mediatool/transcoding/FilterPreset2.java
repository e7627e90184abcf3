/*
 * Gives three filter presets a fixed OverlaySpec each; every constant builds its spec once and
 * getKernel returns that same instance.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.media.components.transcode.OverlaySpec;

enum FilterPreset2 {

    SOFT_SHARPENING(new OverlaySpec()),
    SOFT_BLUR(new OverlaySpec(5,5,-1f,5,5,-1f)),
    UPSCALE_CORRECTION(new OverlaySpec(5,5,1f,5,5,0.5f));

    private OverlaySpec kernel;

    public OverlaySpec getKernel() { return kernel; }

    FilterPreset2(OverlaySpec kernel) {
        this.kernel = kernel;
    }
}
