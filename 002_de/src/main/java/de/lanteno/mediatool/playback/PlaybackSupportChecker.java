/*
 * Decides whether a media source can be played, based on its content type, its video codec and
 * pixel format, and its audio sample formats. run fills the list of supported codec and pixel
 * format pairs; until it has run, no video track matches. analyze inspects the source and returns
 * a PlaybackResult with separate video and audio verdicts. isPlayable reduces that result to one
 * answer chosen by content type. Audio requires every track to use a supported sample format and
 * to have a known codec.
 */
package de.lanteno.mediatool.playback;

import com.google.common.collect.Lists;

import de.lanteno.base.ThrowingRunnable;
import de.lanteno.content.IoSource;
import de.lanteno.content.ContentType2;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.SampleFormat;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.VideoTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaybackSupportChecker implements ThrowingRunnable {

    private Logger logger = LoggerFactory.getLogger(PlaybackSupportChecker.class);

    /**
     * Searched in order; the search stops at the first match, which is the one logged.
     */
    private final List<VideoPlaybackCapability> capabilities = new ArrayList<>();

    private static final Set<SampleFormat> supportedSampleFormats;
    static {
        // Interleaved and planar variants of unsigned 8-bit, signed 16- and 32-bit, and float
        // samples; the set is unmodifiable once built.
        Set<SampleFormat> f = new LinkedHashSet<>(Lists.newArrayList(SampleFormat.SIGNED_16_BIT, SampleFormat.SIGNED_32_BIT, SampleFormat.SIGNED_16_BIT_P, SampleFormat.SIGNED_32_BIT_P, SampleFormat.UNSIGNED_8_BIT_P, SampleFormat.UNSIGNED_8_BIT, SampleFormat.FLOAT, SampleFormat.FLOAT_P));
        supportedSampleFormats = Collections.unmodifiableSet(f);
    }

    @Override
    public void run() {

        // Each call appends the full list again; repeated calls add duplicate entries but give the
        // same matches.
        capabilities.add(new VideoPlaybackCapability(Codec.H264, PixelFormat.YUV420P, PixelFormat.YUV422P, PixelFormat.YUV422P10LE));
        capabilities.add(new VideoPlaybackCapability(Codec.MPEG4, PixelFormat.YUV420P, PixelFormat.YUV422P, PixelFormat.YUV444P));
        capabilities.add(new VideoPlaybackCapability(Codec.MPEG2, PixelFormat.YUV420P, PixelFormat.YUV422P, PixelFormat.YUV444P));
        capabilities.add(new VideoPlaybackCapability(Codec.JPG, PixelFormat.YUV420P, PixelFormat.YUV422P, PixelFormat.YUV444P));
        capabilities.add(new VideoPlaybackCapability(Codec.PRORES, PixelFormat.YUV422P10LE, PixelFormat.YUV444P10LE, PixelFormat.YUVA444P10LE, PixelFormat.YUVA444P10BE));
        capabilities.add(new VideoPlaybackCapability(Codec.FLV, PixelFormat.YUV420P));
        capabilities.add(new VideoPlaybackCapability(Codec.DV, PixelFormat.YUV411P, PixelFormat.YUV420P, PixelFormat.YUV422P));
        capabilities.add(new VideoPlaybackCapability(Codec.RAW_VIDEO, PixelFormat.UYVY422));
        capabilities.add(new VideoPlaybackCapability(Codec.V210, PixelFormat.YUV422P10LE));
        capabilities.add(new VideoPlaybackCapability(Codec.PNG, PixelFormat.RGB24, PixelFormat.RGBA, PixelFormat.ARGB));
        capabilities.add(new VideoPlaybackCapability(Codec.QTRLE, PixelFormat.RGB24, PixelFormat.RGBA, PixelFormat.ARGB, PixelFormat.BGRA));
        capabilities.add(new VideoPlaybackCapability(Codec.WMV2, PixelFormat.YUV420P));
        capabilities.add(new VideoPlaybackCapability(Codec.WMV3, PixelFormat.YUV420P));
        capabilities.add(new VideoPlaybackCapability(Codec.DNXHD, PixelFormat.YUV422P, PixelFormat.YUV422P10LE));
        capabilities.add(new VideoPlaybackCapability(Codec.FFV1, PixelFormat.YUV420P, PixelFormat.YUV422P, PixelFormat.YUV444P, PixelFormat.YUV422P10LE));
        capabilities.add(new VideoPlaybackCapability(Codec.HEVC, PixelFormat.YUV420P));
        capabilities.add(new VideoPlaybackCapability(Codec.VP8, PixelFormat.YUV420P, PixelFormat.YUVA420P));
        capabilities.add(new VideoPlaybackCapability(Codec.VP9, PixelFormat.YUV420P, PixelFormat.YUV444P));
    }

    public boolean isPlayable(IoSource f) {

        logger.debug("checking playback support for {}", f);
        PlaybackResult result = analyze(f);
        // Video content needs playable video, audio content needs playable audio. Example: a video
        // whose H264 track uses YUV420P is playable even if its audio is not, while an audio file
        // with no audio tracks is not playable.
        boolean isPlayable = result.contentType != null && ((result.contentType.isVideo() && result.videoPlayable) || (result.contentType.isAudio() && result.audioPlayable));

        logger.debug("{} playable: {}", f, isPlayable);

        return isPlayable;
    }

    public PlaybackResult analyze(IoSource f) {

        // Both verdicts start false and stay false on any early exit or exception.
        boolean videoPlayable = false;
        boolean audioPlayable = false;

        ContentType2 contentType = null;
        MediaContainer mediaInfo = null;

        try {
            contentType = f.getContentType();
            if(contentType == null) {
                logger.debug("no content type, not playable");
            } else {
                de.lanteno.content.MediaType ct = contentType.getMediaType();
                mediaInfo = f.adaptTo(MediaContainer.class);

                if(ct == de.lanteno.content.MediaType.VIDEO) {
                    logger.debug("checking for category video");

                    // For video content a missing video stream still leads to an audio check, so
                    // audioPlayable can be true while videoPlayable is false.
                    VideoTrack vstream = mediaInfo.getVideoTrack();

                    // check if there is a video stream
                    if(vstream != null) {

                        // A track with no identified codec is rejected before the capability
                        // search.
                        if (vstream.getCodecId() == null) {
                            logger.debug("no known video codec, not playable");
                        } else {

                            boolean canPlayVideo = false;

                            // The first capability whose codec equals the track's codec and whose
                            // pixel formats include the track's format decides.
                            for (VideoPlaybackCapability c : capabilities) {
                                if (c.matches(vstream)) {
                                    canPlayVideo = true;
                                    logger.debug("found matching capability {}", c);
                                    break;
                                }
                            }

                            if (!canPlayVideo) {
                                logger.debug("no matching video capability, not playable");
                            } else {

                                videoPlayable = true;
                            }
                        }
                    }

                    audioPlayable = hasPlayableAudio(mediaInfo);

                } else if(ct == de.lanteno.content.MediaType.AUDIO) {

                    logger.debug("checking for category audio");
                    audioPlayable = hasPlayableAudio(mediaInfo);
                }
            }
        } catch(Exception ex) {
            // Any exception is only logged at debug level; the verdicts reached before it are
            // still returned.
            logger.debug("Error analyzing playback support for " + f, ex);
            logger.debug("error during check, not playable");
        }

        return new PlaybackResult(contentType, mediaInfo, videoPlayable, audioPlayable);
    }

    private boolean hasPlayableAudio(MediaContainer mediaInfo) {

        List<AudioTrack> audioTracks = mediaInfo.getAudioTracks();
        boolean audioPlayable = false;

        // No tracks means not playable; otherwise every track must pass, and the first failing
        // track ends the loop. Example: one FLOAT track and one track in an unlisted format give
        // false.
        if(!audioTracks.isEmpty()) {
            audioPlayable = true;
            for (AudioTrack astream : audioTracks) {
                if (!isAudioStreamPlayable(astream)) {
                    logger.debug("audio stream {}, not playable", astream);
                    audioPlayable = false;
                    break;
                }
            }
        }
        return audioPlayable;
    }

    private boolean isAudioStreamPlayable(AudioTrack astream) {

        boolean result = false;
        SampleFormat cl = astream.getSampleFormat();

        // Rejected when the sample format is outside the supported set, or when no audio codec is
        // known.
        if(!supportedSampleFormats.contains(cl)) {
            logger.warn("Unsupported sample format {}", astream.getChannelLayout());
        } else if(astream.getAudioCodec() == null) {
            logger.debug("no known audio codec, not playable");
        } else {
            result = true;
        }

        return result;
    }

}
