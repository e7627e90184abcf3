/*
 * Builds MediaItems from a file and its probed media metadata. create first takes a unique id from
 * the bin and then branches on the metadata type: a MediaContainer supplies resolved timing, a
 * video track and one audio track per stream, while a StreamPair supplies at most a video track
 * plus fixed default timing. frameRate maps a whole fps and an NTSC flag to a FrameRate.
 */
package de.lanteno.apple.bin;

import de.lanteno.apple.clip.MediaFormat;
import de.lanteno.apple.clip.SampleType;
import de.lanteno.content.RegularFile;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.ChannelType;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.MediaObject;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.streams.VideoStream;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaItemFactory {

    private static final Logger log = LoggerFactory.getLogger(MediaItemFactory.class);

    private static final int DEFAULT_TIMESCALE = 3901;

    private static final int DEFAULT_FPS = 30;

    private static final int DEFAULT_IN_POINT = 1800;

    private static final int DEFAULT_OUT_POINT = 2100;

    public static MediaItem create(final RegularFile file, final MediaObject metadata, final BinTree bin, final URI uri) {
        // The item is not added to the bin here, so its id counts as taken only after the caller
        // adds it to the tree.
        final MediaItem item = newItem(file, bin, uri);

        if (metadata instanceof MediaContainer) {
            applyContainerMetadata(item, (MediaContainer) metadata);
        } else if (metadata instanceof StreamPair) {
            applyAudioMetadata(item, (StreamPair) metadata);
        } else {
            // Null metadata also reaches this branch, and metadata.getClass() then throws
            // NullPointerException.
            throw new IllegalStateException("Metadata of type " + metadata.getClass() + " not supported");
        }

        return item;
    }

    static void applyContainerMetadata(final MediaItem item, final MediaContainer container) {
        try {
            // If resolve throws IllegalArgumentException, every timing field keeps its default:
            // duration 0, no drop frame, timebase 0 and no timecode.
            final FrameRateSpec spec = FrameRateResolver.resolve(container);

            // Duration, dropFrame and timebase receive the ticks, the NTSC flag and the fps;
            // getTimecodeString reads the fps back from timebase.
            item.setDuration(container.getDuration().convertTo(spec.getRate()).ticks);
            item.setDropFrame(spec.isNtsc());
            item.setTimebase(spec.getFps());
            item.setTimecode(container.getTimecode());
        } catch (IllegalArgumentException e) {
            log.warn("TimebaseInfo not available for video streams with variable frame rate", e);
        }

        final VideoStream video = container.getMainVideoStream();
        // Both conditions must hold: the container has a main video stream and at least one stream
        // is typed VIDEO.
        if ((video != null) && container.getStreams().stream().anyMatch(stream -> stream.getMediaType() == MediaType.VIDEO)) {
            final MediaFormat format = MediaFormat.videoFormat(video.getDisplayWidth(), video.getDisplayHeight(), null);
            item.addTrack(new TrackEntry(MediaKind.VIDEO, format));
        }

        for (final AudioStream audioStream : container.getAudioStreams()) {
            // A missing sample format keeps UNSIGNED_8_BIT; any other bit width, e.g. 24, becomes
            // SIGNED_16_BIT.
            SampleType bitDepth = SampleType.UNSIGNED_8_BIT;
            final SampleFormat sampleFormat = audioStream.getSampleFormat();
            if ((sampleFormat != null) && (sampleFormat.getBitWidth() != SampleType.UNSIGNED_8_BIT.getBitDepth())) {
                bitDepth = SampleType.SIGNED_16_BIT;
            }
            final int sampleRate = audioStream.getSampleRate();
            final ChannelLayout layout = audioStream.getChannelLayout();
            // Without a layout the track is treated as having one channel.
            final int layoutChannels = layout != null ? layout.getChannelCount() : 1;
            // One DISCRETE channel in any audio stream is enough to mark the whole item selected.
            if ((layout != null) && layout.getChannelTypes().stream().anyMatch(ChannelType.DISCRETE::equals)) {
                item.setSelected(true);
            }
            final MediaFormat format = MediaFormat.audioFormat(bitDepth, sampleRate, layoutChannels);
            item.addTrack(new TrackEntry(MediaKind.AUDIO, format));
        }
    }

    private static void applyAudioMetadata(final MediaItem item, final StreamPair pair) {
        final VideoStream video = pair.getFirst();
        if (video != null) {
            final MediaFormat format = MediaFormat.videoFormat(video.getDisplayWidth(), video.getDisplayHeight(), null);
            item.addTrack(new TrackEntry(MediaKind.VIDEO, format));
        }

        // fixed default timing values
        item.setDuration(DEFAULT_TIMESCALE);
        // No timecode is set on this path, so getTimecodeString formats a zero timecode at the 30
        // fps stored below.
        item.setDropFrame(true);
        item.setTimebase(DEFAULT_FPS);
        // The in and out points, 1800 and 2100, go into inPoint and outPoint, so both read as
        // set, not below 0.
        item.setInPoint(DEFAULT_IN_POINT);
        item.setOutPoint(DEFAULT_OUT_POINT);
    }

    private static MediaItem newItem(final RegularFile file, final BinTree bin, final URI uri) {
        // Only the id goes through makeUnique; the display name stays the raw file name, so items
        // from files with the same name share a name.
        final String name = bin.makeUnique(file.getName());
        return new MediaItem(name, file.getName(), uri);
    }

    public static FrameRate frameRate(final int fps, final boolean ntsc) {
        // The NTSC flag only matters at 24, 30 and 60 fps, which map to 23.976, 29.97 and 59.94;
        // any other case, e.g. 25 with NTSC set, becomes of2(fps, 1).
        if ((fps == 24) && ntsc) {
            return FrameRate.FILM_FPS_23_976;
        }

        if ((fps == 30) && ntsc) {
            return FrameRate.FPS_29_97;
        }

        if ((fps == 60) && ntsc) {
            return FrameRate.FPS_59_94;
        }

        return FrameRate.of2(fps, 1);
    }
}
