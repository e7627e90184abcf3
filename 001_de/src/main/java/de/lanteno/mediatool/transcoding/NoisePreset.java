/*
 * Gives two noise presets fixed NoiseSettings: YUV_GRAIN sets only the first of six values to
 * 0.05, and YUV_STATIC sets the first three.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.media.components.transcoding.NoiseSettings;

enum NoisePreset {
    YUV_GRAIN(new NoiseSettings(0.05f, 0f, 0f, 0f, 0f, 0f)),
    YUV_STATIC(new NoiseSettings(0.05f, 0.05f, 0.05f, 0f, 0f, 0f));

    private NoiseSettings settings;

    public NoiseSettings getSettings() { return settings; }

    NoisePreset(NoiseSettings settings) {
        this.settings = settings;
    }
}
