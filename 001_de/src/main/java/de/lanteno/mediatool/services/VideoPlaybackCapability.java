package de.lanteno.mediatool.services;

import com.google.common.collect.Sets;

import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.streams.VideoStream;

import java.util.Set;

class VideoPlaybackCapability {
    private VideoCodec codec;
    private Set<PixelFormat> pixelFormats;

    /**
     * codec must not be null, since matches calls equals on it. Duplicate pixel formats collapse
     * into one set entry.
     */
    VideoPlaybackCapability(VideoCodec codec, PixelFormat... pixelFormats) {
        super();
        this.codec = codec;
        this.pixelFormats = Sets.newHashSet(pixelFormats);
    }

    // an empty format set accepts any pixel format
    boolean matches(VideoStream vs) {
        // The stream's getPixelFormat() value is what is compared against the pixel formats.
        return codec.equals(vs.getCodec()) && (pixelFormats.isEmpty() ||
                pixelFormats.contains(vs.getPixelFormat()));
    }

    @Override
    public String toString() {
        return "VideoPlaybackCapability [codec=" + codec + ", pixelFormats=" + pixelFormats + "]";
    }
}
