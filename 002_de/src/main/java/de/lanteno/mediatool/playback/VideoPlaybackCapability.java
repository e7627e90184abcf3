/*
 * One supported video codec together with the pixel formats playable for it. matches accepts a
 * track only when the track's codec equals this codec and its pixel format is in the set.
 */
package de.lanteno.mediatool.playback;

import com.google.common.collect.Sets;

import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.av.info.VideoTrack;

import java.util.Set;

class VideoPlaybackCapability {

    private VideoCodec codec;
    private Set<PixelFormat> pixelFormats;

    VideoPlaybackCapability(VideoCodec codec, PixelFormat... pixelFormats) {
        this.codec = codec;
        // Duplicate formats collapse into the set; when no formats are given, matches never
        // succeeds.
        this.pixelFormats = Sets.newHashSet(pixelFormats);
    }

    boolean matches(VideoTrack stream) {

        VideoCodec c = stream.getCodecId();

        // This capability's codec is the receiver of equals, so a track with a null codec simply
        // fails to match.
        if(!codec.equals(c)) {
            return false;
        } else if(!this.pixelFormats.contains(stream.getPixelFormat())) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "VideoPlaybackCapability [codec=" + codec + ", pixelFormats=" + pixelFormats + "]";
    }
}
