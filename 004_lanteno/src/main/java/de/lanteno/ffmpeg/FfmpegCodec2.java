/*
 * Encoder tied to an owning FfmpegCodec: the owner's specification, cast to MediaFormats, and a
 * fixed libavcodec label go to Encoder, and the owner stays reachable through getOwner.
 */
package de.lanteno.ffmpeg;

import de.lanteno.media.av.MediaFormats;
import de.lanteno.media.av.Encoder;
import de.lanteno.media.av.PixelFormat;

import java.util.List;

/**
 * Representatio of an Encoder.
 *
 */
public class FfmpegCodec2 extends Encoder {
    private final FfmpegCodec owner;

    protected FfmpegCodec2(FfmpegCodec owner, String name, List<PixelFormat> p2, boolean d) {
        super((MediaFormats) owner.getSpecification(), "ffmpeg libavcodec", name, p2, d);
        this.owner = owner;
    }

    public FfmpegCodec getOwner() {
        return owner;
    }
}
