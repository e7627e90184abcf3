/*
 * Builds a MediaClip for a library entry and fills in its timing and stream metadata. createClip
 * asks the Library2 for a unique id based on the entry name, then dispatches on the kind of
 * Extensible. A MediaFile supplies frame rate, duration, timecode, video size and one audio stream
 * per picture. A Channel2 supplies only its main video size plus fixed placeholder timing.
 * frameRateOf maps an integer rate and a drop-frame flag to a FrameRate.
 */
package de.lanteno.apple.fcp.library;

import de.lanteno.content.Entry;
import de.lanteno.media.codec.ChannelType;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.stream.Channel2;
import de.lanteno.media.av.stream.Extensible;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.VideoTrack;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClipFactory {

    private static final Logger logger = LoggerFactory.getLogger(ClipFactory.class);

    private static final int defaultDuration = 3901;

    private static final int defaultTimebase = 30;

    private static final int defaultInPoint = 1800;

    private static final int defaultOutPoint = 2100;

    /**
     * The clip is not added to the library here. Its id only counts toward later uniqueness checks
     * once it is in the library's clip list or in a bin.
     */
    public static MediaClip createClip(Entry entry, Extensible extensible, Library2 library, URI uri) {
        final MediaClip clip = newClip(entry, library, uri);
        if (extensible instanceof MediaFile) {
            applyMetadata(clip, (MediaFile) extensible);
        } else if (extensible instanceof Channel2) {
            applyDefaultMetadata(clip, (Channel2) extensible);
        } else {
            // A null extensible fails both instanceof checks, and building this message then
            // throws NullPointerException.
            throw new IllegalStateException("Metadata of type " + extensible.getClass() + " not supported");
        }
        return clip;
    }

    static void applyMetadata(MediaClip clip, MediaFile mediaFile) {
        // If any step here throws IllegalArgumentException, the remaining timing fields keep their
        // defaults. Stream metadata below is still added.
        try {
            final FrameRateInfo frameRate = FrameRateResolver.resolve(mediaFile);
            clip.setDuration(mediaFile.getDuration().rescale(frameRate.getFrameRate()).ticks);
            clip.setDropFrame(frameRate.isDropFrame());
            clip.setTimebase(frameRate.getFrameRate());
            clip.setTimecode(mediaFile.getTimecode());
        }
        catch (java.lang.IllegalArgumentException e) {
            logger.warn("TimebaseInfo not available for video streams with variable frame rate", e);
        }

        final VideoTrack videoTrack = mediaFile.getVideoTrack();
        // A video stream is added only when the file has a video track and its container lists
        // video. The display size is used and the color mode is null.
        if (videoTrack != null && mediaFile.getContainerFormat().getMediaTypes().contains(MediaType.VIDEO)) {
            final ImageFormat imageFormat = ImageFormat.ofColorMode(videoTrack.getDisplayWidth(), videoTrack.getDisplayHeight(), null);
            clip.addMediaStream(new TrackInfo(TrackInfo.StreamKind.VIDEO, imageFormat));
        }

        // Each picture becomes one AUDIO stream. Bit depth stays 8-bit unsigned unless the sample
        // format reports a different bits per sample. For example, 24 bits maps to 16-bit signed.
        for (Picture picture : mediaFile.getPictures()) {
            ImageFormat.BitDepth bitDepth = ImageFormat.BitDepth.UNSIGNED_8_BIT;
            final SampleFormat colorSpace = picture.getSampleFormat();
            if (colorSpace != null && colorSpace.getBitsPerSample() != ImageFormat.BitDepth.UNSIGNED_8_BIT.getBits()) {
                bitDepth = ImageFormat.BitDepth.SIGNED_16_BIT;
            }
            // The picture's sample rate is passed as ImageFormat's width argument.
            final int width = picture.getSampleRate();
            final MediaFormat format = picture.getChannelLayout();
            // Without a channel layout, one channel is assumed.
            final int channelCount = format != null ? format.trackCount() : 1;

            // Any discrete channel layout marks the clip as having discrete streams.
            if (format != null && format.getTracks().stream().anyMatch(ChannelType.DISCRETE::equals)) {
                clip.setDiscreteStreams(true);
            }

            final ImageFormat imageFormat = ImageFormat.ofBitDepth(bitDepth, width, channelCount);
            clip.addMediaStream(new TrackInfo(TrackInfo.StreamKind.AUDIO, imageFormat));
        }
    }

    private static void applyDefaultMetadata(MediaClip clip, Channel2 channel) {
        final VideoTrack videoTrack = channel.getMainVideoTrack();
        // A missing main video track leaves the clip with no streams at all, since channel clips
        // get no audio streams.
        if (videoTrack != null) {
            final ImageFormat imageFormat = ImageFormat.ofColorMode(videoTrack.getDisplayWidth(), videoTrack.getDisplayHeight(), null);
            clip.addMediaStream(new TrackInfo(TrackInfo.StreamKind.VIDEO, imageFormat));
        }

        // Channel clips get fixed placeholder values and are marked drop frame. In 1800 and out 2100
        // span 300 units.
        clip.setDuration(defaultDuration);
        clip.setDropFrame(true);
        clip.setTimebase(defaultTimebase);
        clip.setInPoint(defaultInPoint);
        clip.setOutPoint(defaultOutPoint);
    }

    /**
     * The unique name becomes the id, while the raw entry name stays the clip name. Two entries
     * named alike therefore share a name but get different ids.
     */
    private static MediaClip newClip(Entry entry, Library2 library, URI uri) {
        String uniqueName = library.makeUniqueName(entry.getName());
        return new MediaClip(uniqueName, entry.getName(), uri);
    }

    /**
     * Drop frame is honoured only at 24, 30 and 60. For example, (30, true) gives NTSC_FPS_29_97,
     * while (25, true) and (30, false) both fall through to of2(fps, 1).
     */
    public static FrameRate frameRateOf(int fps, boolean dropFrame) {
        if (fps == 24 && dropFrame) {
            return FrameRate.NTSC_FILM_FPS_24;
        } else if (fps == 30 && dropFrame) {
            return FrameRate.NTSC_FPS_29_97;
        } else if (fps == 60 && dropFrame) {
            return FrameRate.NTSC_FPS_59_94;
        } else {
            return FrameRate.of2(fps, 1);
        }
    }
}
