package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.content.ChannelSource;
import de.lanteno.content.InputSource2;
import de.lanteno.ffmpeg.FfmpegCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecID;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecParameters;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVMediaType;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.pipeline.demux.StreamIndex;
import de.lanteno.ffmpeg.pipeline.demux.TimeBase2;
import de.lanteno.math.IntRational;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.stream.AttachmentKind;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.builder.StreamBuilder;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one AVStream and reads its codec, time base and start time once in the constructor.
 * Subclasses turn it into a Track.
 */
abstract class FFmpegTrack {

	protected static final Logger LOGGER = LoggerFactory.getLogger(FFmpegTrack.class);

	final InputSource2 source;

	final AVFormatContext formatContext;

	final AVStream stream;

	private final StreamIndex streamIndex;

	final AVCodecParameters codecParams;

	final int index;

	final AVCodec codec;

	final Codec2 mediaCodec;

	final FourCC codecTag;

	final AVMediaType mediaType;

	final TimeBase timebase;

	RationalTime startTime;

	FFmpegTrack(InputSource2 source, AVFormatContext formatContext, AVStream stream, StreamIndex streamIndex) {
		this.source = source;
		this.formatContext = formatContext;
		this.stream = stream;
		this.codecParams = stream.codecpar().get();
		this.streamIndex = streamIndex;
		this.codecTag = this.codecParams.codec_tag();
		// The decoder must be found first, because the media codec is derived from its name.
		this.codec = findDecoder(codecParams);
		this.mediaCodec = findMediaCodec(this.codec, this.codecTag);
		this.mediaType = codecParams.codec_type();
		IntRational timeBaseRational = stream.time_base().toRational();
		// Every time in this track is expressed in this time base, so a stream whose time base has
		// no rational form is rejected.
		Preconditions.checkArgument(timeBaseRational != null, "Illegal timebase value: %s", stream.time_base());
		this.timebase = TimeBase.of(timeBaseRational);
		// No start time in the stream means zero.
		this.startTime = stream.start_time() != AVUtilLib.noPtsValue ? RationalTime.of(stream.start_time(), this.timebase) : RationalTime.ZERO;
		this.index = stream.index();
	}

	abstract Track buildTrack();

	protected final void fillBuilder(StreamBuilder<?> streamBuilder) {
		streamBuilder.setIndex(this.index);
		// A bit rate of zero or less is reported as -1.
		streamBuilder.setBitRate(codecParams.bit_rate() > 0 ? codecParams.bit_rate() : -1);
		streamBuilder.setTimeBase(this.timebase);
		streamBuilder.setStartTime(this.startTime);
		// Duration sources in order of precedence: the stream duration in the stream time base,
		// then the index duration in the index's own time base, then the container duration
		// converted into the stream time base, otherwise none.
		if (this.stream.duration() != AVUtilLib.noPtsValue) {
			streamBuilder.setDuration(RationalTime.of(this.stream.duration(), this.timebase));
		} else if (this.streamIndex != null) {
			TimeBase2 indexTimebase = this.streamIndex.getTimeBase();
			streamBuilder.setDuration(RationalTime.of(this.streamIndex.getDuration(), TimeBase.of5(indexTimebase.getNumerator(), indexTimebase.getDenominator())));
		} else if (this.formatContext.duration() != AVUtilLib.noPtsValue) {
			streamBuilder.setDuration(RationalTime.ofTicks(this.formatContext.duration()).convertTo(this.timebase));
		} else {
			streamBuilder.setDuration((RationalTime) null);
		}
		streamBuilder.setCodec(this.mediaCodec);
		streamBuilder.setContainer(this.codecTag);
		// AV_DISPOSITION_ATTACHED_PIC
		if ((this.stream.disposition() & 0x400) != 0) {
			streamBuilder.addFlag(AttachmentKind.ATTACHED_IMAGE);
		}
		
		streamBuilder.setUri(createUri(source, this.index));
	}

	/**
	 * Lookup by container tag, used only when no decoder exists for the stream.
	 */
	private static final Map<FourCC, Codec2> CODEC_BY_TAG = new HashMap<FourCC, Codec2>();

	static {
		// APPLE_PRORES
		CODEC_BY_TAG.put(FourCC.a("apch"), Codec2.ar);
		CODEC_BY_TAG.put(FourCC.a("apcn"), Codec2.ar);
		CODEC_BY_TAG.put(FourCC.a("apcs"), Codec2.ar);
		CODEC_BY_TAG.put(FourCC.a("apco"), Codec2.ar);
		CODEC_BY_TAG.put(FourCC.a("ap4h"), Codec2.ar);
		CODEC_BY_TAG.put(FourCC.a("ap4x"), Codec2.ar);
		CODEC_BY_TAG.put(FourCC.a("aprh"), Codec2.as);
	}

	/**
	 * Returns null when no entry matches. A decoder with an unknown name returns null without
	 * consulting the tag table.
	 */
	private static Codec2 findMediaCodec(AVCodec codec, FourCC codecTag) {
		if (codec == null) {
			return CODEC_BY_TAG.get(codecTag);
		} else {
			FfmpegCodec ffmpegCodec = FfmpegCodec.findByName(codec.name());
			if (ffmpegCodec == null) {
				FFmpegTrack.LOGGER.warn("Unknown avcodec (entry missing in de.lanteno.ffmpeg.AVCodec.KNOWN_CODECS?): '{}' ", codec.name());
				return null;
			}
			return ffmpegCodec.getSpecification();
		}
	}

	/**
	 * Returns null for AV_CODEC_ID_NONE or when no decoder is available.
	 */
	private static AVCodec findDecoder(AVCodecParameters codecParams) {
		AVCodecID codecID = codecParams.codec_id();
		FourCC codecTag = codecParams.codec_tag();
		if (codecID == AVCodecID.AV_CODEC_ID_NONE) {
			FFmpegTrack.LOGGER.debug("codecID == AV_CODEC_ID_NONE for codec_tag: '{}'", codecTag);
			return null;
		}

		AVCodec avCodec = AVCodec.find_decoder(codecID);

		if (avCodec == null) {
			FFmpegTrack.LOGGER.debug("No decoder available for codec_id: '{}'", codecID);
		} else {
			FFmpegTrack.LOGGER.debug("Using avcodec '{}'", avCodec.name());
		}

		return avCodec;
	}

	/**
	 * Channel sources get their own URI plus a fragment, e.g. file:/a.mov becomes
	 * file:/a.mov#track=1. Other sources get a data URI built from class name and hex hash code. A
	 * syntax error becomes IllegalStateException.
	 */
	static URI createUri(InputSource2 source, int index) {
		URI uri;
		try {
			if (source instanceof ChannelSource) {
				URI channelUri = ((ChannelSource)source).getUri();
				
				uri = new URI(channelUri + "#track=" + index);
			} else {
				uri = new URI("data:text/plain;charset=utf-8,"
						+ source.getClass().getName() + "@" + Integer.toHexString(source.hashCode())
						+ "#track=" + index);
			}
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
		return uri;
	}
}
