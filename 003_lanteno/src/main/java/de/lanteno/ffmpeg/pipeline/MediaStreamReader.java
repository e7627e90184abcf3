/*
 * Wraps one stream of an opened FFmpeg format context and reads its codec parameters, decoder,
 * codec mapping, timebase and start time once in the constructor. Subclasses implement buildStream
 * and call populateBuilder to fill the fields every track kind shares. Every field except
 * startTime is final and set only in the constructor.
 */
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

abstract class MediaStreamReader {

	protected static final Logger log = LoggerFactory.getLogger(MediaStreamReader.class);

	final InputSource2 source;

	final AVFormatContext formatContext;

	final AVStream stream;

	final StreamIndex streamIndex;

	final AVCodecParameters codecParameters;

	final int index;

	final AVCodec decoder;

	final Codec2 codec;

	final FourCC codecTag;

	final AVMediaType mediaType;

	final TimeBase timebase;

	/**
	 * Falls back to RationalTime.ZERO when the stream reports no start pts.
	 */
	RationalTime startTime;

	/**
	 * The decoder lookup must come before findMediaCodec, which uses the decoder's name. A stream
	 * whose timebase has no rational form is rejected with IllegalArgumentException.
	 */
	MediaStreamReader(InputSource2 source, AVFormatContext formatContext, AVStream stream, StreamIndex streamIndex) {
		this.source = source;
		this.formatContext = formatContext;
		this.stream = stream;
		this.codecParameters = stream.codecpar().get();
		this.streamIndex = streamIndex;
		this.codecTag = this.codecParameters.codec_tag();
		this.decoder = findDecoder(codecParameters);
		this.codec = findMediaCodec(this.decoder, this.codecTag);
		this.mediaType = codecParameters.codec_type();
		IntRational timeBaseRational = stream.time_base().toRational();
		Preconditions.checkArgument(timeBaseRational != null, "Illegal timebase value: %s", stream.time_base());
		this.timebase = TimeBase.of(timeBaseRational);
		this.startTime = stream.start_time() != AVUtilLib.noPtsValue ? RationalTime.of(stream.start_time(), this.timebase) : RationalTime.ZERO;
		this.index = stream.index();
	}

	abstract Track buildStream();

	/**
	 * Bit rates of zero or below are recorded as -1. Duration is taken from the first source
	 * available: the stream's own duration, then the stream index, then the container duration
	 * read as ticks and converted to the stream timebase; otherwise it is null.
	 */
	protected final void populateBuilder(StreamBuilder<?> streamBuilder) {
		streamBuilder.setIndex(this.index);
		streamBuilder.setBitRate(codecParameters.bit_rate() > 0 ? codecParameters.bit_rate() : -1);
		streamBuilder.setTimeBase(this.timebase);
		streamBuilder.setStartTime(this.startTime);
		if (this.stream.duration() != AVUtilLib.noPtsValue) {
			streamBuilder.setDuration(RationalTime.of(this.stream.duration(), this.timebase));
		} else if (this.streamIndex != null) {
			TimeBase2 indexTimebase = this.streamIndex.timeBase();
			streamBuilder.setDuration(RationalTime.of(this.streamIndex.duration(), TimeBase.of(indexTimebase.numerator(), indexTimebase.denominator())));
		} else if (this.formatContext.duration() != AVUtilLib.noPtsValue) {
			streamBuilder.setDuration(RationalTime.ofTicks(this.formatContext.duration()).convertTo(this.timebase));
		} else {
			streamBuilder.setDuration((RationalTime) null);
		}
		streamBuilder.setCodec(this.codec);
		streamBuilder.setFourCC(this.codecTag);
		// AV_DISPOSITION_ATTACHED_PIC
		if ((this.stream.disposition() & 0x400) != 0) {
			streamBuilder.addFlag(AttachmentKind.ATTACHED_IMAGE);
		}
		
		streamBuilder.setUri(createUri(source, this.index));
	}

	/**
	 * Used only when no decoder exists, mapping ProRes FourCC tags straight to a codec.
	 */
	private static final Map<FourCC, Codec2> CODEC_BY_TAG = new HashMap<FourCC, Codec2>();

	static {
		// APPLE_PRORES
		CODEC_BY_TAG.put(FourCC.fromString("apch"), Codec2.PRORES);
		CODEC_BY_TAG.put(FourCC.fromString("apcn"), Codec2.PRORES);
		CODEC_BY_TAG.put(FourCC.fromString("apcs"), Codec2.PRORES);
		CODEC_BY_TAG.put(FourCC.fromString("apco"), Codec2.PRORES);
		CODEC_BY_TAG.put(FourCC.fromString("ap4h"), Codec2.PRORES);
		CODEC_BY_TAG.put(FourCC.fromString("ap4x"), Codec2.PRORES);
		CODEC_BY_TAG.put(FourCC.fromString("aprh"), Codec2.PRORES_RAW);
	}

	/**
	 * Returns null when the decoder's name is not known to FfmpegCodec, or when there is no
	 * decoder and the tag is not in CODEC_BY_TAG.
	 */
	private static Codec2 findMediaCodec(AVCodec codec, FourCC codecTag) {
		if (codec == null) {
			return CODEC_BY_TAG.get(codecTag);
		} else {
			FfmpegCodec ffmpegCodec = FfmpegCodec.findByName(codec.name());
			if (ffmpegCodec == null) {
				MediaStreamReader.log.warn("Unknown avcodec (entry missing in de.lanteno.ffmpeg.AVCodec.KNOWN_CODECS?): '{}' ", codec.name());
				return null;
			}
			return ffmpegCodec.getSpecification();
		}
	}

	/**
	 * Returns null without a lookup for AV_CODEC_ID_NONE, and also when FFmpeg has no decoder for
	 * the id.
	 */
	private static AVCodec findDecoder(AVCodecParameters codecParameters) {
		AVCodecID codecID = codecParameters.codec_id();
		FourCC codecTag = codecParameters.codec_tag();
		if (codecID == AVCodecID.AV_CODEC_ID_NONE) {
			MediaStreamReader.log.debug("codecID == AV_CODEC_ID_NONE for codec_tag: '{}'", codecTag);
			return null;
		}

		AVCodec avCodec = AVCodec.find_decoder(codecID);

		if (avCodec == null) {
			MediaStreamReader.log.debug("No decoder available for codec_id: '{}'", codecID);
		} else {
			MediaStreamReader.log.debug("Using avcodec '{}'", avCodec.name());
		}

		return avCodec;
	}

	/**
	 * A channel source gives its own URI with "#track=<index>" appended, so index 2 gives
	 * "...#track=2". Other sources get a data URI built from the class name and hex hash code. A
	 * malformed result is rethrown as IllegalStateException.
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
