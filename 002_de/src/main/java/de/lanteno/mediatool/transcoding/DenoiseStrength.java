/*
 * Named denoise presets, each bound to one DenoiseSettings2 created when the enum is initialized,
 * so getSettings returns the same instance on every call; DEFAULT uses the no-argument
 * constructor.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.media.components.options.DenoiseSettings2;

enum DenoiseStrength {
    DEFAULT         (new DenoiseSettings2()),
    MODERATE        (new DenoiseSettings2(2F, 1.5F, 3F, 2.25F)),
    STRONG          (new DenoiseSettings2(8F, 6F, 12F, 9F)),
    DEFLICKER       (new DenoiseSettings2(0F, 0F, 6F, 4.5F)),
    SPATIAL_ONLY    (new DenoiseSettings2(4F, 3F, 0, 0));

    private DenoiseSettings2 settings;

    public DenoiseSettings2 getSettings() {
        return settings;
    }

    private DenoiseStrength(DenoiseSettings2 settings) {
        this.settings = settings;
    }
}
