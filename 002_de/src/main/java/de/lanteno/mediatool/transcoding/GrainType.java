/*
 * Named grain presets, each holding one NoiseSettings instance created at enum initialization that
 * getSettings returns for that constant.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.media.components.transcoding.NoiseSettings;

enum GrainType {
    YUV_GRAIN   (new NoiseSettings(.05F, 0, 0, 0, 0,  0)),
    YUV_STATIC  (new NoiseSettings(.05F, .05F, .05F, 0, 0,  0));

    private NoiseSettings settings;

    public NoiseSettings getSettings() {
        return settings;
    }

    private GrainType(NoiseSettings settings) {
        this.settings = settings;
    }
}
