/*
 * Decides whether a media source can be played. run fills a list of video capabilities, each a
 * codec with accepted pixel formats; analyze reads a source's content type and container, matches
 * the main video stream against that list, and checks every audio stream against a fixed set of
 * sample formats. isPlayable then combines the resulting PlaybackResult flags with the content
 * type. run has to be called before checking sources, since with an empty list no video stream
 * matches, and each call appends the entries again. Errors while analysing are logged and give a
 * result holding the flags reached so far.
 */
package de.lanteno.mediatool.services;

import com.google.common.collect.Lists;

import de.lanteno.base.ThrowingTask;
import de.lanteno.content.ContentType2;
import de.lanteno.content.IoSource;
import de.lanteno.content.MediaType;
import de.lanteno.core.feature.AppStore;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.components.index.CodecSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaybackChecker implements ThrowingTask {

    /**
     * Only membership is used: an audio stream whose sample format is not in this set, a null
     * format included, makes the whole source's audio unplayable whatever its codec.
     */
    private static final Set<SampleFormat> supportedSampleFormats = Collections
            .unmodifiableSet(new LinkedHashSet<>(Lists.newArrayList(
                    SampleFormat.SIGNED_16_BIT,
                    SampleFormat.SIGNED_32_BIT,
                    SampleFormat.SIGNED_16_BIT_P,
                    SampleFormat.SIGNED_32_BIT_P,
                    SampleFormat.UNSIGNED_8_BIT_P,
                    SampleFormat.UNSIGNED_8_BIT,
                    SampleFormat.FLOAT,
                    SampleFormat.FLOAT_P)));

    /**
     * Scanned in insertion order by analyze, stopping at the first match; since any match gives
     * the same result, order only affects which capability is logged.
     */
    private final List<VideoPlaybackCapability> capabilities = new ArrayList<>();

    private Logger log = LoggerFactory.getLogger(PlaybackChecker.class);
    /**
     * Field-injected and read by run for the R3D check, so injection has to be complete before run
     * executes.
     */
    @Inject
    private AppStore settings;

    @Override
    public void run() {
        // Each entry pairs one codec with the pixel formats it accepts; a stream matches only if
        // its codec and its pixel format fall in the same entry.
        capabilities.add(new VideoPlaybackCapability(Codec2.H264,
                PixelFormat.YUV420P,
                PixelFormat.YUV422P,
                PixelFormat.YUV420P10LE,
                PixelFormat.YUV422P10LE,
                PixelFormat.YUV444P12LE,
                PixelFormat.GBRP10LE,
                PixelFormat.GBRP12LE));
        capabilities.add(new VideoPlaybackCapability(Codec2.MPEG1, PixelFormat.YUV420P));
        capabilities.add(new VideoPlaybackCapability(Codec2.MPEG2, PixelFormat.YUV420P));
        capabilities.add(new VideoPlaybackCapability(Codec2.MPEG4, PixelFormat.YUV420P));
        capabilities.add(new VideoPlaybackCapability(Codec2.H263, PixelFormat.YUV420P));
        capabilities.add(new VideoPlaybackCapability(Codec2.MJPEG, PixelFormat.YUV420P,
                PixelFormat.YUV422P,
                PixelFormat.YUV444P));
        capabilities.add(new VideoPlaybackCapability(Codec2.FLV, PixelFormat.YUV420P));
        capabilities.add(new VideoPlaybackCapability(Codec2.JPG, PixelFormat.YUV420P,
                PixelFormat.YUV422P,
                PixelFormat.YUV444P));
        capabilities.add(new VideoPlaybackCapability(Codec2.MJPEGB, PixelFormat.YUV420P,
                PixelFormat.YUV422P,
                PixelFormat.YUV444P));
        // No pixel formats are given, so this entry accepts raw video in any pixel format.
        capabilities.add(new VideoPlaybackCapability(Codec2.RAW_VIDEO));
        capabilities.add(new VideoPlaybackCapability(Codec2.MSMPEG4, PixelFormat.YUV420P));
        capabilities.add(new VideoPlaybackCapability(Codec2.DV, PixelFormat.YUV411P,
                PixelFormat.YUV420P,
                PixelFormat.YUV422P));
        capabilities.add(new VideoPlaybackCapability(Codec2.UYVY, PixelFormat.UYVY422));
        capabilities.add(new VideoPlaybackCapability(Codec2.V210, PixelFormat.YUV422P10LE));
        capabilities.add(new VideoPlaybackCapability(Codec2.QTRLE, PixelFormat.RGB24,
                PixelFormat.RGBA,
                PixelFormat.ARGB));
        capabilities.add(new VideoPlaybackCapability(Codec2.PNG, PixelFormat.RGB24,
                PixelFormat.RGBA,
                PixelFormat.ARGB,
                PixelFormat.BGRA));
        capabilities.add(new VideoPlaybackCapability(Codec2.VP8, PixelFormat.YUV420P));
        capabilities.add(new VideoPlaybackCapability(Codec2.VP9, PixelFormat.YUV420P));
        capabilities.add(new VideoPlaybackCapability(Codec2.THEORA, PixelFormat.YUV420P));
        capabilities.add(new VideoPlaybackCapability(Codec2.DNXHR,
                PixelFormat.YUV422P,
                PixelFormat.YUV422P10LE,
                PixelFormat.YUV422P12LE,
                PixelFormat.YUV444P10LE,
                PixelFormat.YUV444P12LE));
        capabilities.add(new VideoPlaybackCapability(Codec2.DNXHD, PixelFormat.YUV420P,
                PixelFormat.YUV422P, PixelFormat.YUV444P, PixelFormat.YUV422P10LE));
        capabilities.add(new VideoPlaybackCapability(Codec2.XDCAM,
                PixelFormat.YUV420P,
                PixelFormat.YUV420P10LE));
        capabilities.add(new VideoPlaybackCapability(Codec2.FFV1,
                PixelFormat.YUV420P,
                PixelFormat.YUVA420P));
        capabilities.add(new VideoPlaybackCapability(Codec2.SHEERVIDEO,
                PixelFormat.YUV420P,
                PixelFormat.YUV444P));

        capabilities
                .add(new VideoPlaybackCapability(Codec2.AIC, PixelFormat.YUV420P));
        capabilities.add(
                new VideoPlaybackCapability(Codec2.UT_VIDEO, PixelFormat.YUV420P, PixelFormat.BGR24));
        capabilities
                .add(new VideoPlaybackCapability(Codec2.HAP, PixelFormat.RGB0, PixelFormat.RGBA));
        capabilities
                .add(new VideoPlaybackCapability(Codec2.CFHD,
                        PixelFormat.YUV422P10LE,
                        PixelFormat.GBRAP12LE,
                        PixelFormat.GBRP12LE));
        capabilities.add(new VideoPlaybackCapability(Codec2.JPEG2000, PixelFormat.YUV422P10LE));

        capabilities.add(new VideoPlaybackCapability(Codec2.IMX,
                PixelFormat.YUV422P));

        // The feature is read once, when run executes; R3D streams get their any-pixel-format
        // entry only if it was enabled at that moment.
        if (settings.isEnabled(CodecSupport.R3D_SUPPORT)) {
            capabilities.add(new VideoPlaybackCapability(Codec2.R3D));
        }
    }

    /**
     * Applies content-type rules on top of analyze's flags; the source counts as playable when any
     * one of the clauses below holds.
     */
    public boolean isPlayable(IoSource ioSrc) {
        log.debug("checking playback support for {}", ioSrc);
        PlaybackResult result = analyze(ioSrc);
        boolean playable = false;
        // A null content type means the source has none or reading it threw, so such a source is
        // never playable.
        if (result.contentType != null) {
            // Video content whose container has no main video stream still plays if its audio
            // streams do.
            boolean defaultVideoWithoutVideoStream = result.contentType.isVideo()
                    && result.mediaInfo != null
                    && result.mediaInfo.getMainVideoStream() == null;
            // hasPlayableAudio returns false for an empty stream list, so video content without
            // audio needs this case to pass on the video stream alone; both flags stay false when
            // mediaInfo is null.
            boolean noAudioStream = result.contentType.isVideo()
                    && result.mediaInfo != null
                    && result.mediaInfo.getAudioStreams().size() == 0;
            // Example: a video file with an H264 YUV420P stream and two FLOAT audio streams has
            // both flags true and passes the first clause; if one audio stream has a format
            // outside supportedSampleFormats, audioPlayable is false and no clause holds, while
            // with no audio streams at all the noAudioStream clause makes it playable.
            boolean isVideoPlayable = (result.contentType.isVideo()
                    && result.videoPlayable
                    && result.audioPlayable)
                    ||
                    (noAudioStream && result.videoPlayable)
                    ||
                    (defaultVideoWithoutVideoStream && result.audioPlayable);
            // Audio content needs at least one audio stream, every one of them playable.
            boolean isAudioPlayable = result.contentType.isAudio()
                    && result.audioPlayable;
            playable = isVideoPlayable || isAudioPlayable;
        }
        log.debug("{} playable: {}", ioSrc, playable);
        return playable;
    }

    /**
     * Gathers the raw facts without content-type rules; a caught exception stops the analysis and
     * the returned PlaybackResult holds whatever content type, container and flags were set before
     * it. Content types that are neither video nor audio leave both flags false.
     */
    public PlaybackResult analyze(IoSource ioSrc) {
        boolean videoPlayable = false;
        boolean audioPlayable = false;
        ContentType2 contentType = null;
        MediaContainer mediaInfo = null;
        try {
            contentType = ioSrc.getContentType();
            if (contentType == null) {
                log.debug("no content type, not playable");
            } else {
                MediaType contentTypeCategory = contentType.getMediaType();

                // The container is adapted for every non-null content type; if adaptTo returns
                // null, the first stream access below throws and the catch handles it, leaving
                // both flags false.
                mediaInfo = ioSrc.adaptTo(MediaContainer.class);
                if (contentTypeCategory == MediaType.VIDEO) {
                    log.debug("checking for category video");
                    // A missing main video stream leaves videoPlayable false without skipping the
                    // audio check below.
                    VideoStream videoStream = mediaInfo.getMainVideoStream();
                    if (videoStream != null) {
                        // A null codec is rejected here with its own log message before any
                        // capability is tried.
                        if (videoStream.getCodec() == null) {
                            log.debug("no known video codec, not playable");
                        } else {
                            boolean found = false;
                            for (VideoPlaybackCapability cap : capabilities) {
                                if (cap.matches(videoStream)) {
                                    found = true;
                                    log.debug("found matching capability {}", cap);
                                    break;
                                }
                            }
                            if (!found) {
                                log.debug("no matching video capability, not playable");
                            } else {
                                videoPlayable = true;
                            }
                        }
                    }

                    // Audio is checked for video content whether or not the video matched, so the
                    // result reports each kind separately for isPlayable to combine.
                    audioPlayable = hasPlayableAudio(mediaInfo);

                } else if (contentTypeCategory == MediaType.AUDIO) {
                    log.debug("checking for category video");
                    audioPlayable = this.hasPlayableAudio(mediaInfo);
                }
            }

        } catch (Exception e) {
            log.debug("Error analyzing playback support for " + ioSrc, e);
            log.debug("error during check, not playable");
        }

        // Built on every path, including after an exception, so callers always receive a result
        // object.
        PlaybackResult result = new PlaybackResult(contentType, mediaInfo, videoPlayable,
                audioPlayable);

        return result;
    }

    /**
     * Every audio stream must be playable and the first failing one ends the loop; an empty list
     * counts as not playable. Example: streams in SIGNED_16_BIT and FLOAT_P give true, while
     * adding a third whose sample format is missing from the set gives false.
     */
    private boolean hasPlayableAudio(MediaContainer mediaInfo) {
        List<AudioStream> audioStreams = mediaInfo.getAudioStreams();
        boolean playable;
        if (audioStreams.isEmpty()) {
            playable = false;
        } else {
            playable = true;
            for (AudioStream as : audioStreams) {
                if (!this.isAudioStreamPlayable(as)) {
                    log.debug("audio stream {}, not playable", as);
                    playable = false;
                    break;
                }
            }
        }
        return playable;
    }

    /**
     * The sample format is checked before the codec, so a stream failing both is logged once at
     * warn level for its format and never reaches the codec check.
     */
    private boolean isAudioStreamPlayable(AudioStream as) {
        if (!supportedSampleFormats.contains(as.getSampleFormat())) {
            log.warn("Unsupported sample format {}", as.getSampleFormat());
            return false;
        }
        if (as.getStreamCodec() == null) {
            log.debug("no known audio codec, not playable");
            return false;
        }
        return true;
    }
}
