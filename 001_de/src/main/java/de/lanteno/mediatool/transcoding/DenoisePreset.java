package de.lanteno.mediatool.transcoding;

import de.lanteno.media.components.transcoding.DenoiseSettings;

/**
 * Each constant holds one DenoiseSettings instance, and getStrengths returns that same instance
 * every time. In every set, the second and fourth values are three quarters of the first and
 * third, e.g. 8.0 gives 6.0.
 */
enum DenoisePreset {
    DEFAULT(new DenoiseSettings()),
    MODERATE(new DenoiseSettings(2.0f, 1.5f, 3.0f, 2.25f)),
    STRONG(new DenoiseSettings(8.0f, 6.0f, 12.0f, 9.0f)),
    DEFLICKER(new DenoiseSettings(0.0f, 0.0f, 6.0f, 4.5f)),
    SPATIAL_ONLY(new DenoiseSettings(4.0f, 3.0f, 0.0f, 0.0f));

    private DenoiseSettings strengths;

    public DenoiseSettings getStrengths() { return strengths; }

    DenoisePreset(DenoiseSettings strengths) {
        this.strengths = strengths;
    }
}
