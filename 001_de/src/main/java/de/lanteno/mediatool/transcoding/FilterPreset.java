/*
 * Named denoise presets, each wrapping one AtaDenoiseSettings built once with the constant;
 * getSettings returns that same instance on every call.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.media.components.transcode.AtaDenoiseSettings;

public enum FilterPreset {
    // @formatter:off
    DEFAULT            (new AtaDenoiseSettings()                                                                                          ),
    /**
     * The three denoise presets raise all three value pairs together, while the deflicker presets
     * raise only the first pair and keep the other two at 0.02 and 0.04; in every pair the second
     * value is double the first.
     */
    MEDIUM_DENOISE     (new AtaDenoiseSettings(0.04, 0.08,  0.04, 0.08,  0.04, 0.08,  11)),
    STRONG_DENOISE     (new AtaDenoiseSettings(0.06, 0.12,  0.06, 0.12,  0.06, 0.12,  11)),
    EXTREME_DENOISE    (new AtaDenoiseSettings(0.08, 0.16,  0.08, 0.16,  0.08, 0.16,  11)),
    MEDIUM_DEFLICKER   (new AtaDenoiseSettings(0.04, 0.08,  0.02, 0.04,  0.02, 0.04,  11)),
    STRONG_DEFLICKER   (new AtaDenoiseSettings(0.06, 0.12,  0.02, 0.04,  0.02, 0.04,  11)),
    EXTREME_DEFLICKER  (new AtaDenoiseSettings(0.08, 0.16,  0.02, 0.04,  0.02, 0.04,  11)),
    ;
    // @formatter:on
    public AtaDenoiseSettings getSettings() {
        return settings;
    }

    private AtaDenoiseSettings settings;

    FilterPreset(AtaDenoiseSettings settings) {
        this.settings = settings;
    }

}
