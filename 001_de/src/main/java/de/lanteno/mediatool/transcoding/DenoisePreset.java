package de.lanteno.mediatool.transcoding;

import de.lanteno.media.components.transcode.DenoiseStrengths;

/**
 * Each constant holds one DenoiseStrengths instance, and getStrengths returns that same instance
 * every time. In every set, the second and fourth values are three quarters of the first and
 * third, e.g. 8.0 gives 6.0.
 */
enum DenoisePreset {
    DEFAULT(new DenoiseStrengths()),
    MODERATE(new DenoiseStrengths(2.0f, 1.5f, 3.0f, 2.25f)),
    STRONG(new DenoiseStrengths(8.0f, 6.0f, 12.0f, 9.0f)),
    DEFLICKER(new DenoiseStrengths(0.0f, 0.0f, 6.0f, 4.5f)),
    SPATIAL_ONLY(new DenoiseStrengths(4.0f, 3.0f, 0.0f, 0.0f));

    private DenoiseStrengths strengths;

    public DenoiseStrengths getStrengths() { return strengths; }

    DenoisePreset(DenoiseStrengths strengths) {
        this.strengths = strengths;
    }
}
