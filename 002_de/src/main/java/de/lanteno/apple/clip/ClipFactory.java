/*
 * Builds clips either from a probed media container or from a template track, then registers each
 * one. Both public paths pick an id from the file name that the registry does not yet hold. Only
 * after that do they construct the clip, so the later addClip call does not reject it as a
 * duplicate. The media path copies timing, a video stream and every audio stream from the
 * container. The template path takes only a video stream and fills timing from fixed constants.
 */
package de.lanteno.apple.clip;

import com.google.common.base.Predicate;

import de.lanteno.base.LineSeparators;
import de.lanteno.files.FileChecks;
import de.lanteno.content.IoSource;
import de.lanteno.files.MediaFile;
import de.lanteno.files.FileUtils;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.SampleFormat;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.TrackPair;
import de.lanteno.media.av.info.VideoTrack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClipFactory {

    private static final Logger log = LoggerFactory.getLogger(ClipFactory.class);

    // values for creating a Clip entry from a template file
    private static final int TIMEBASE_NUMERATOR = 3901;
    /**
     * Applied only by createClipFromTemplate, which has no container to read timing from.
     */
    private static final int DEFAULT_FRAME_RATE = 30;
    private static final int DEFAULT_START = 1800;
    private static final int DEFAULT_END = 2100;

    public static Clip createClipFromMedia(MediaFile file, MediaContainer container, ClipRegistry registry) {

        // True only for ids not yet in the registry; the id is derived from the full file name,
        // while the title below uses its base name.
        Predicate<String> predicate = id -> ! registry.getClipIds().contains(id);
        String id = LineSeparators.makeUnique(file.getName(), predicate);
        String title = FileChecks.baseName(file.getName());

        // The MediaFile is cast to IoSource so that FileUtils.fileOf can produce the File the Clip
        // constructor requires.
        Clip clip = new Clip(id, title, FileUtils.fileOf((IoSource) file));
        return populateClip(clip, container, registry);
    }

    /**
     * Any IllegalArgumentException from the timing block is logged and swallowed. The clip then
     * keeps its default timing and no timebase, but its streams are still added and it is still
     * registered.
     */
    protected static Clip populateClip(Clip clip, MediaContainer container, ClipRegistry registry) {

        try {
            // The resolved rate must exist before the next lines, which use its timebase both to
            // convert the container time to ticks and as the start time.
            Rate rate = RateResolver.resolve(container);

            clip.setDuration(container.getStartTime().ofTicks(rate.getTimebase()).ticks);
            clip.setReady(rate.isNtsc());
            clip.setStartTime(rate.getTimebase());
            // Once set, getTimecode formats this container value instead of the zero fallback.
            clip.setTimebase(container.getDuration());

        } catch (IllegalArgumentException ex) {
            log.warn("TimebaseInfo not available for video streams with variable frame rate");
        }

        // video stream
        VideoTrack video = container.getVideoTrack();
        // A container without video adds no video stream, so the clip may hold only audio.
        if (video != null) {
            MediaFormat format = MediaFormat.videoFormat(video.getRefFrames(), video.getDelay(), null);
            clip.addStream(new MediaStream(MediaKind.VIDEO, format));
        }

        // audio streams
        for (AudioTrack audio : container.getAudioTracks()) {
            // 8-bit stays the default when the format is null or its width equals that depth; any
            // other width, such as 24, becomes SIGNED_16_BIT.
            SampleType sampleType = SampleType.UNSIGNED_8_BIT;
            SampleFormat format = audio.getSampleFormat();
            if (format != null && format.getBitWidth() != SampleType.UNSIGNED_8_BIT.getBitDepth()) {
                sampleType = SampleType.SIGNED_16_BIT;
            }

            int sampleRate = audio.getChannels();
            ChannelLayout layout = audio.getChannelLayout();
            // A missing channel layout is counted as one channel.
            int noOfChannels = layout != null ? layout.getChannelCount() : 1;
            MediaFormat format2 = MediaFormat.audioFormat(sampleType, sampleRate, noOfChannels);
            clip.addStream(new MediaStream(MediaKind.AUDIO, format2));
        }

        // addClip throws IllegalArgumentException on a known id; populateClip is protected, so a
        // caller that builds its own clip must pick an unused id.
        registry.addClip(clip);
        return clip;
    }

    /**
     * Builds no audio streams and reads no timing from the track; only the first element of the
     * pair supplies a video stream.
     */
    public static Clip createClipFromTemplate(MediaFile file, TrackPair templateTrack, ClipRegistry registry) {

        Predicate<String> predicate = id -> ! registry.getClipIds().contains(id);
        String id = LineSeparators.makeUnique(file.getName(), predicate);
        String title = FileChecks.baseName(file.getName());

        Clip clip = new Clip(id, title, FileUtils.fileOf((IoSource) file));

        // video stream
        VideoTrack video = templateTrack.getFirst();
        if (video != null) {
            MediaFormat format = MediaFormat.videoFormat(video.getRefFrames(), video.getDelay(), null);
            clip.addStream(new MediaStream(MediaKind.VIDEO, format));
        }

        clip.setDuration(TIMEBASE_NUMERATOR);
        // Unlike the media path, this also sets an end time, so template clips never keep the -1
        // default.
        clip.setReady(true);
        clip.setFrameCount(DEFAULT_FRAME_RATE);
        clip.setStartTime(DEFAULT_START);
        clip.setEndTime(DEFAULT_END);

        registry.addClip(clip);
        return clip;
    }
}
