/*
 * Immutable pair of the video format and frame rate preset derived for one analysed clip.
 * AleExportAction builds one per video item, and AleDialogModel reads their frame rates.
 */
package de.lanteno.mediatool.ale;

import de.lanteno.media.components.ale.VideoFormat;

public class ClipFormat {

    private final VideoFormat format;
    private final FrameRatePreset frameRate;

    public ClipFormat(VideoFormat format, FrameRatePreset frameRate) {
        this.format = format;
        this.frameRate = frameRate;
    }

    public VideoFormat getFormat() {
        return format;
    }

    public FrameRatePreset getFrameRate() {
        return frameRate;
    }
}
