/*
 * Lists the frame rate and scan combinations offered for ALE export, with CUSTOM as the catch-all.
 * fromRate maps a measured rate and interlace flag to a preset. toString renders rate and scan for
 * display. getPresets lists every preset that has a rate.
 */
package de.lanteno.mediatool.ale;

import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.components.metadata.MediaFormats;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

enum FrameRatePreset {
    NTSC_FILM(FrameRate.NTSC_FILM_FPS_24),
    FILM(FrameRate.FPS_24),
    PAL(FrameRate.FPS_25),
    NTSC_TV(FrameRate.NTSC_FPS_29_97),
    FPS30(FrameRate.FPS_30),
    FILM_HFR(FrameRate.FPS_48),
    FPS50(FrameRate.FPS_50),
    PAL_I(FrameRate.FPS_25, true),
    NTSC_TV_FPS60(FrameRate.NTSC_FPS_59_94),
    NTSC_TV_I(FrameRate.NTSC_FPS_29_97, true),
    FPS60(FrameRate.FPS_60),
    FPS100(FrameRate.FPS_100),
    NTSC_TV_FPS120(FrameRate.NTSC_FPS_119_88),
    CUSTOM;

    private final FrameRate rate;
    private final boolean interlaced;

    FrameRatePreset() {
        // CUSTOM gets a null rate and counts as progressive.
        this(null);
    }

    FrameRatePreset(FrameRate rate) {
        this(rate, false);
    }

    FrameRatePreset(FrameRate rate, boolean interlaced) {
        this.rate = rate;
        this.interlaced = interlaced;
    }

    public static FrameRatePreset fromRate(FrameRate rate, boolean interlaced) {
        // CUSTOM is filtered out first because its rate is null. Example: 25 fps interlaced skips
        // PAL, which is progressive, and the first match is PAL_I. No match gives CUSTOM.
        return Arrays.stream(values()).filter(p -> p != CUSTOM)
                                      .filter(p -> p.rate.isSameRate(rate))
                                      .filter(p -> p.isInterlaced() == interlaced)
                                      .findFirst().orElse(CUSTOM);
    }

    @Override
    public String toString() {
        return equals(CUSTOM) ? CUSTOM.name() :
                MediaFormats.formatResolution(rate, interlaced ?
                        ScanType.INTERLACED_TOP_FIELD_FIRST :
                        ScanType.PROGRESSIVE);
    }

    public FrameRate getRate() {
        return rate;
    }

    public boolean isInterlaced() {
        return interlaced;
    }

    public static List<FrameRatePreset> getPresets() {
        // Leaves out only CUSTOM, the one preset without a rate, and returns the other 13 in
        // declaration order as an unmodifiable list.
        return Arrays.stream(values()).filter(v -> v.getRate() != null).sorted().collect(Collectors.toUnmodifiableList());
    }
}
