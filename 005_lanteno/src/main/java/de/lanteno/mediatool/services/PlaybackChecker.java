/*
 * Decides whether content can be played by checking its stream metadata against codec and
 * pixel-format capabilities and a fixed set of audio sample formats. initialize must run before
 * any check, since it fills the capability list using the injected AppContext; before that no
 * video stream matches. analyzePlayback gathers per-stream verdicts into a PlaybackResult, and
 * isPlayable combines them with whether the content type is video or audio. Exceptions while
 * reading metadata are caught and logged, leaving the flags at the values reached so far.
 */
package de.lanteno.mediatool.services;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.base.Initializable;
import de.lanteno.content.ClientContext;
import de.lanteno.content.Content;
import de.lanteno.content.Digest;
import de.lanteno.core.features.AppContext;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.VideoCodecs;
import de.lanteno.media.av.streams.AudioParams;
import de.lanteno.media.av.streams.StreamInfo;
import de.lanteno.media.av.streams.VideoParams;
import de.lanteno.media.components.mediamanager.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaybackChecker implements Initializable {

    /**
     * A set of all the sample formats we support.
     */
	private static final Set<SampleFormat> SUPPORTED_SAMPLE_FORMATS = Collections.unmodifiableSet(new LinkedHashSet<>(Lists.newArrayList(
    	    SampleFormat.SIGNED_24_BIT, SampleFormat.SIGNED_16_BIT, SampleFormat.SIGNED_32_BIT,
			    SampleFormat.SIGNED_16_BIT_P, SampleFormat.SIGNED_32_BIT_P,
			    SampleFormat.UNSIGNED_8_BIT_P,
			    SampleFormat.UNSIGNED_8_BIT,
			    SampleFormat.FLOAT,
			    SampleFormat.FLOAT_P
			)
		)
	);

	/**
	 * Filled only by initialize and scanned in insertion order; a second initialize call would
	 * append duplicates, which leave match results unchanged since the first match ends the scan.
	 */
	private final List<VideoPlaybackCapability> capabilities = new ArrayList<>();
	private Logger logger = LoggerFactory.getLogger(PlaybackChecker.class);
	/**
	 * Field-injected, so it stays null until the injector sets it; initialize dereferences it for
	 * the R3D check.
	 */
	@Inject
	private AppContext appContext;

	@Override
	public void initialize() {
		// set up capabilities
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.H264, PixelFormat.YUV420P, PixelFormat.YUV422P, PixelFormat.YUV420P10LE, PixelFormat.YUV422P10LE, PixelFormat.YUV444P12LE, PixelFormat.GBRP10LE, PixelFormat.GBRP12LE));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.MPEG1, PixelFormat.YUV420P));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.MPEG2, PixelFormat.YUV420P));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.MPEG4, PixelFormat.YUV420P));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.H263, PixelFormat.YUV420P));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.MJPEG, PixelFormat.YUV420P, PixelFormat.YUV422P, PixelFormat.YUV444P));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.FLV, PixelFormat.YUV420P));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.PHOTO_JPEG, PixelFormat.YUV420P, PixelFormat.YUV422P, PixelFormat.YUV444P));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.MJPEG_B, PixelFormat.YUV420P, PixelFormat.YUV422P, PixelFormat.YUV444P));
		// An empty pixel-format list lets any pixel format of this codec match, as with HEVC and
		// RED below.
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.RAW_VIDEO));

		capabilities.add(new VideoPlaybackCapability(VideoCodecs.MSMPEG4, PixelFormat.YUV420P));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.DV, PixelFormat.YUV411P, PixelFormat.YUV420P, PixelFormat.YUV422P));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.UYVY, PixelFormat.UYVY422));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.V210, PixelFormat.YUV422P10LE));


		capabilities.add(new VideoPlaybackCapability(VideoCodecs.QT_RLE, PixelFormat.RGB24, PixelFormat.RGBA, PixelFormat.ARGB));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.PNG, PixelFormat.RGB24, PixelFormat.RGBA, PixelFormat.ARGB, PixelFormat.BGRA));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.VP8, PixelFormat.YUV420P));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.VP9, PixelFormat.YUV420P));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.THEORA, PixelFormat.YUV420P));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.DNXHR, PixelFormat.YUV422P, PixelFormat.YUV422P10LE, PixelFormat.YUV422P12LE, PixelFormat.YUV444P10LE, PixelFormat.YUV444P12LE));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.DNXHD, PixelFormat.YUV420P, PixelFormat.YUV422P, PixelFormat.YUV444P, PixelFormat.YUV422P10LE));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.XDCAM, PixelFormat.YUV420P, PixelFormat.YUV422P, PixelFormat.YUV420P10LE, PixelFormat.YUV422P10LE));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.FFV1, PixelFormat.YUV420P, PixelFormat.YUVA420P));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.SHEERVIDEO, PixelFormat.YUV420P, PixelFormat.YUV444P, PixelFormat.YUV422P10LE));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.AIC, PixelFormat.YUV420P));


		capabilities.add(new VideoPlaybackCapability(VideoCodecs.UT_VIDEO, PixelFormat.YUV420P, PixelFormat.BGR24));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.HAP, PixelFormat.RGB0, PixelFormat.RGBA));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.CINEFORM, PixelFormat.YUV422P10LE, PixelFormat.GBRAP12LE, PixelFormat.GBRP12LE));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.JPEG2000, PixelFormat.YUV422P10LE, PixelFormat.XYZ12LE));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.IMX, PixelFormat.YUV422P));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.PRORES, PixelFormat.YUV422P16LE, PixelFormat.YUV444P16LE, PixelFormat.YUVA444P16LE));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.TIFF, PixelFormat.YUV422P, PixelFormat.RGB24, PixelFormat.ARGB));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.HEVC));
		capabilities.add(new VideoPlaybackCapability(VideoCodecs.VC1, PixelFormat.YUV420P));

		// RED playback is only available with R3D support licensed
		if (appContext.isEnabled(Feature.R3D_SUPPORT)) {
			// The license is read once here, so a license gained or lost later does not add or
			// remove RED support.
			capabilities.add(new VideoPlaybackCapability(VideoCodecs.RED));
		}

	}

	/**
	 * Tells if the content type in general is supported.
	 */
	public boolean isSupportedContentType(Content content) {
		// Only membership in DEVELOPMENT_CONTENT_TYPES is tested, which holds MP3 alone unless the
		// development property was true at class load; a null content type gives false, and stream
		// metadata is not consulted.
		Digest contentType = content.getContentType();
		return DEVELOPMENT_CONTENT_TYPES.contains(contentType);
	}

	/**
	 * @param content
	 * @return true if we support all the content's video and audio streams
	 */
	public boolean isPlayable(Content content) {
		logger.debug("checking playback support for {}", content);
		PlaybackResult playbackResult = analyzePlayback(content);

		boolean playable;

		if (playbackResult.contentType == null) {
			playable = false;
		} else {
			// renderAudio covers video-type content without a video stream, and renderVideo covers
			// video-type content without audio streams; each lets one verdict suffice, since an
			// empty audio list counts as not playable. Example: a video-type file with a matching
			// H264 stream and no audio has videoPlayable true, audioPlayable false and renderVideo
			// true, so it is playable.
			boolean renderAudio = playbackResult.contentType.isVideo() && playbackResult.streamInfo != null && playbackResult.streamInfo.getVideoStream() == null;
			boolean renderVideo = playbackResult.contentType.isVideo() && playbackResult.streamInfo != null && playbackResult.streamInfo.getAudioStreams().size() == 0;
			boolean isAudioVideoSupported = playbackResult.contentType.isVideo() && playbackResult.videoPlayable && playbackResult.audioPlayable
					|| renderVideo && playbackResult.videoPlayable
					|| renderAudio && playbackResult.audioPlayable;

			boolean isAudioOnlySupported = playbackResult.contentType.isAudio() && playbackResult.audioPlayable;
			playable = isAudioVideoSupported || isAudioOnlySupported;
		}
		logger.debug("{} playable: {}", content, playable);
		return playable;
	}

	/**
	 * Category VIDEO checks the video stream against the capabilities and then the audio streams,
	 * AUDIO checks only audio, and any other category leaves both flags false while still
	 * reporting the content type and stream info. A VIDEO category without a video stream leaves
	 * videoPlayable false without failing.
	 */
	public PlaybackResult analyzePlayback(Content content) {

		boolean videoPlayable = false;
		boolean audioPlayable = false;
		Digest contentType = null;
		StreamInfo streamInfo = null;
		try {

			contentType = content.getContentType();
			if (contentType == null) {
				logger.debug("no content type, not playable");
			} else {
				ClientContext category = contentType.getCategory();
				streamInfo = content.getMetadata(StreamInfo.class);
				if (category == ClientContext.VIDEO) {
					logger.debug("checking for category video");
					VideoParams videoStream = streamInfo.getVideoStream();
					if (videoStream != null) {
						if (videoStream.getCodec() == null) {
							logger.debug("no known video codec, not playable");
						} else {
							boolean found = false;
							// The first matching capability ends the scan; order changes only
							// which capability is logged, not the outcome.
							for (VideoPlaybackCapability videoCapability : capabilities) {
								if (videoCapability.matches(videoStream)) {
									// we can handle this pix fmt, *yay*
									found = true;
									logger.debug("found matching capability {}", videoCapability);
									break;
								}
							}
							if (!found) {
								logger.debug("no matching video capability, not playable");
							} else {
								videoPlayable = true;
							}
						}
					}
					audioPlayable = areAudioStreamsPlayable(streamInfo);
				} else if (category == ClientContext.AUDIO) {
					logger.debug("checking for category audio");
					audioPlayable = areAudioStreamsPlayable(streamInfo);
				}
			}
		} catch (Exception e) {
			logger.debug("Error analyzing playback support for " + content, e);
			logger.debug("error during check, not playable");
		}
		return new PlaybackResult(contentType, streamInfo, videoPlayable, audioPlayable);
	}

	/**
	 * An empty stream list counts as not playable; otherwise every stream must pass, and the first
	 * failing one stops the loop.
	 */
	private boolean areAudioStreamsPlayable(StreamInfo streamInfo) {
		List<AudioParams> audioStreams = streamInfo.getAudioStreams();
		boolean audioPlayable;
		if (audioStreams.isEmpty()) {
			audioPlayable = false;
		} else {
			audioPlayable = true;
			for (AudioParams audioParams : audioStreams) {
				if (!isAudioStreamPlayable(audioParams)) {
					logger.debug("audio stream {}, not playable", audioParams);
					audioPlayable = false;
					break;
				}
			}
		}
		return audioPlayable;
	}

	/**
	 * The sample format is checked before the codec, so a stream failing both logs only the
	 * sample-format warning.
	 */
	private boolean isAudioStreamPlayable(AudioParams ap) {
		if (!SUPPORTED_SAMPLE_FORMATS.contains(ap.getSampleFormat())) {
			logger.warn("Unsupported sample format {}", ap.getSampleFormat());
			return false;
		}
		// do we know the codec at all?
		if (ap.getCodec() == null) {
			logger.debug("no known audio codec, not playable");
			return false;
		}

		return true;
	}

    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case, and
     * is read once at class initialization; later property changes have no effect.
     */
    private static final Set<Digest> DEVELOPMENT_CONTENT_TYPES = Boolean.getBoolean("de.lanteno.developmentMode")
            ? Collections.unmodifiableSet(Sets.newHashSet(Digest.MP3, Digest.MP4, Digest.MOV))
            : Collections.unmodifiableSet(Sets.newHashSet(Digest.MP3));
}
