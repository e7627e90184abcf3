/*
 * Builds a fixed set of video encoders (FfmpegCodec2 from FfmpegCodecBuilder) and audio encoders
 * (FfmpegAudioEncoder) at class initialization, over the FfmpegCodec catalogue. Each is registered
 * in a LinkedHashSet that iterates in declaration order. The find methods scan those sets with a
 * predicate through Guava's Iterables.find and return the first match or null, so where two
 * entries match the same key the earlier declaration wins. Creating an audio encoder only stores
 * its codec, name and optional lists; native capabilities are read later, when a getter on the
 * encoder first needs them.
 */
package de.lanteno.ffmpeg;

import com.google.common.collect.Iterables;

import de.lanteno.media.av.AudioCodecId;
import de.lanteno.media.av.MediaFormats;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.SampleFormat;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FfmpegEncoders {

	/**
	 * Both sets must be declared before the constants, since static initializers run in source
	 * order and the register methods would otherwise add to null.
	 */
	private static final Set<FfmpegCodec2> VIDEO_ENCODERS = new LinkedHashSet<>();
	private static final Set<FfmpegAudioEncoder> AUDIO_ENCODERS = new LinkedHashSet<>();

	/**
	 * Only this entry and the MPEG-4, V210, DNxHD and FFV1 entries call withFlag(true); the other
	 * video entries do not call it.
	 */
	public static final FfmpegCodec2 MPEG2_VIDEO_ENCODER = registerVideoEncoder(
			new FfmpegCodecBuilder(FfmpegCodec.MPEG2VIDEO, "libavcodec MPEG-2 Video")
			.addFlags(PixelFormat.YUV420P,PixelFormat.YUV422P)
			.withFlag(true)
			);

	public static final FfmpegCodec2 MJPEG_VIDEO_ENCODER = registerVideoEncoder(
			new FfmpegCodecBuilder(FfmpegCodec.MJPEG, "libavcodec MJPEG Video")
			.addFlags(PixelFormat.YUV420P,PixelFormat.YUV422P,PixelFormat.YUV444P)
			);
	
	public static final FfmpegCodec2 PNG_VIDEO_ENCODER = registerVideoEncoder(
			new FfmpegCodecBuilder(FfmpegCodec.PNG, "libavcodec PNG Video")
			.addFlags(PixelFormat.BGRA,PixelFormat.RGBA,PixelFormat.RGB24)
			);
	
	public static final FfmpegCodec2 TIFF_VIDEO_ENCODER = registerVideoEncoder(
			new FfmpegCodecBuilder(FfmpegCodec.TIFF, "libavcodec TIFF Video")
			.addFlags(PixelFormat.RGB24,PixelFormat.RGB48LE,PixelFormat.YUV420P,PixelFormat.YUV422P,PixelFormat.YUV444P)
			);
	
	/**
	 * Declared before OPENH264_VIDEO_ENCODER, so every scan of the video set meets this entry
	 * first.
	 */
	public static final FfmpegCodec2 X264_VIDEO_ENCODER = registerVideoEncoder(
			new FfmpegCodecBuilder(FfmpegCodec.LIBX264, "libavcodec X264 Video")
			.addFlags(PixelFormat.YUV420P)
			);
	
	public static final FfmpegCodec2 OPENH264_VIDEO_ENCODER = registerVideoEncoder(
			new FfmpegCodecBuilder(FfmpegCodec.LIBOPENH264, "libavcodec OpenH264 Video")
			.addFlags(PixelFormat.YUV420P)
			);
	
	public static final FfmpegCodec2 MPEG4_VIDEO_ENCODER = registerVideoEncoder(
			new FfmpegCodecBuilder(FfmpegCodec.MPEG4, "libavcodec MPEG-4 Video")
			.addFlags(PixelFormat.YUV420P)
			.withFlag(true)
			);
	
	public static final FfmpegCodec2 WMV2_VIDEO_ENCODER = registerVideoEncoder(
			new FfmpegCodecBuilder(FfmpegCodec.WMV2, "libavcodec WMV 2 Video")
			.addFlags(PixelFormat.YUV420P)
			);
	
	public static final FfmpegCodec2 FLV_VIDEO_ENCODER = registerVideoEncoder(
			new FfmpegCodecBuilder(FfmpegCodec.FLV, "libavcodec FLV Video")
			.addFlags(PixelFormat.YUV420P)
			);
	
	public static final FfmpegCodec2 RAW_VIDEO_ENCODER = registerVideoEncoder(
			new FfmpegCodecBuilder(FfmpegCodec.RAWVIDEO, "libavcodec Raw Video")
			.addFlags(PixelFormat.UYVY422,PixelFormat.RGBA64BE)
			);
	
	public static final FfmpegCodec2 V210_VIDEO_ENCODER = registerVideoEncoder(
			new FfmpegCodecBuilder(FfmpegCodec.V210, "libavcodec V210 Video")
			.addFlags(PixelFormat.YUV422P10LE)
			.withFlag(true)
			);

	public static final FfmpegCodec2 DNXHD_VIDEO_ENCODER = registerVideoEncoder(
			new FfmpegCodecBuilder(FfmpegCodec.DNXHD, "libavcodec DNxHD")
			.addFlags(PixelFormat.YUV422P,PixelFormat.YUV422P10LE)
			.withFlag(true)
			);
	
	public static final FfmpegCodec2 FFV1_VIDEO_ENCODER = registerVideoEncoder(
			new FfmpegCodecBuilder(FfmpegCodec.FFV1, "libavcodec FFV1")
			.addFlags(PixelFormat.YUV420P,PixelFormat.YUV422P,PixelFormat.YUV420P10LE,PixelFormat.YUV422P10LE,
					PixelFormat.YUV444P10LE,PixelFormat.YUV420P16LE,PixelFormat.YUV422P16LE,PixelFormat.YUV444P16LE,
					PixelFormat.BGRA)
			.withFlag(true)
			);
	
	/**
	 * VP8 and VP9 are built on the libvpx and libvpx-vp9 codecs, which FfmpegCodec marks as
	 * encoders, not on the decode-only vp8 and vp9 entries.
	 */
	public static final FfmpegCodec2 VP8_VIDEO_ENCODER = registerVideoEncoder(
			new FfmpegCodecBuilder(FfmpegCodec.LIBVPX, "libavcodec VP8 Video")
			.addFlags(PixelFormat.YUV420P,PixelFormat.YUVA420P)
			);
	public static final FfmpegCodec2 VP9_VIDEO_ENCODER = registerVideoEncoder(
			new FfmpegCodecBuilder(FfmpegCodec.LIBVPX_VP9, "libavcodec VP9 Video")
			.addFlags(PixelFormat.YUV420P,PixelFormat.YUVA420P,PixelFormat.YUV444P)
			);

	/**
	 * The audio builders get no sample lists here, so these encoders ask the native codec for
	 * rates and formats on first use. Each codec must carry an AudioCodecId specification, because
	 * the builder constructor casts it and a failure would abort class initialization.
	 */
	public static final FfmpegAudioEncoder PCM_8_AUDIO_ENCODER = registerAudioEncoder(
			new FfmpegAudioEncoderBuilder(FfmpegCodec.PCM_U8, "libavcodec PCM 8")
			);
	public static final FfmpegAudioEncoder PCM_16LE_AUDIO_ENCODER = registerAudioEncoder(
			new FfmpegAudioEncoderBuilder(FfmpegCodec.PCM_S16LE, "libavcodec PCM 16 le")
			);
	public static final FfmpegAudioEncoder PCM_16BE_AUDIO_ENCODER = registerAudioEncoder(
			new FfmpegAudioEncoderBuilder(FfmpegCodec.PCM_S16BE, "libavcodec PCM 16 be")
			);
	public static final FfmpegAudioEncoder PCM_24LE_AUDIO_ENCODER = registerAudioEncoder(
			new FfmpegAudioEncoderBuilder(FfmpegCodec.PCM_S24LE, "libavcodec PCM 24 le")
			);
	public static final FfmpegAudioEncoder PCM_24BE_AUDIO_ENCODER = registerAudioEncoder(
			new FfmpegAudioEncoderBuilder(FfmpegCodec.PCM_S24BE, "libavcodec PCM 24 be")
			);
	public static final FfmpegAudioEncoder PCM_32LE_AUDIO_ENCODER = registerAudioEncoder(
			new FfmpegAudioEncoderBuilder(FfmpegCodec.PCM_S32LE, "libavcodec PCM 32 le")
			);
	public static final FfmpegAudioEncoder PCM_32BE_AUDIO_ENCODER = registerAudioEncoder(
			new FfmpegAudioEncoderBuilder(FfmpegCodec.PCM_S32BE, "libavcodec PCM 32 be")
			);
	
	/**
	 * AAC_AUDIO_ENCODER comes before FAAC_AUDIO_ENCODER and both wrap codecs with CodecIds.AAC, so
	 * this order decides which one an AAC lookup meets first.
	 */
	public static final FfmpegAudioEncoder AAC_AUDIO_ENCODER = registerAudioEncoder(
			new FfmpegAudioEncoderBuilder(FfmpegCodec.AAC, "libavcodec AAC")
			);
	
	/**
	 * This is the only audio entry given fixed lists: the default sample rates and signed 16-bit.
	 * When both arrays arrive non-null, neither getter calls loadCapabilities.
	 */
	public static final FfmpegAudioEncoder FAAC_AUDIO_ENCODER = registerAudioEncoder(
			new FfmpegAudioEncoderBuilder(FfmpegCodec.LIBFAAC, "libavcodec FAAC")
			.withSampleRates(AudioCodecId.DEFAULT_SAMPLE_RATES)
			.withSampleFormats(SampleFormat.SIGNED_16_BIT)
			);
	
	public static final FfmpegAudioEncoder FLAC_AUDIO_ENCODER = registerAudioEncoder(
			new FfmpegAudioEncoderBuilder(FfmpegCodec.FLAC, "libavcodec FLAC")
			);
	
	public static final FfmpegAudioEncoder AC3_AUDIO_ENCODER = registerAudioEncoder(
			new FfmpegAudioEncoderBuilder(FfmpegCodec.AC3, "libavcodec AC-3")
			);
	
	public static final FfmpegAudioEncoder WMA2_AUDIO_ENCODER = registerAudioEncoder(
			new FfmpegAudioEncoderBuilder(FfmpegCodec.WMAV2, "libavcodec WMA 2 Audio")
			);
	
	public static final FfmpegAudioEncoder MP2_AUDIO_ENCODER = registerAudioEncoder(
			new FfmpegAudioEncoderBuilder(FfmpegCodec.MP2, "libavcodec MP2 Audio")
			);
	
	public static final FfmpegAudioEncoder LAME_MP3_AUDIO_ENCODER = registerAudioEncoder(
			new FfmpegAudioEncoderBuilder(FfmpegCodec.LIBMP3LAME, "libLAME MP3 Audio")
			);
	
	/**
	 * vorbis and libvorbis share CodecIds.VORBIS, and vorbis comes first in scans.
	 */
	public static final FfmpegAudioEncoder VORBIS_AUDIO_ENCODER = registerAudioEncoder(
			new FfmpegAudioEncoderBuilder(FfmpegCodec.VORBIS, "libavcodec Vorbis")
			);
	
	public static final FfmpegAudioEncoder LIBVORBIS_AUDIO_ENCODER = registerAudioEncoder(
			new FfmpegAudioEncoderBuilder(FfmpegCodec.LIBVORBIS, "libvorbis")
			);
	
	/**
	 * Returns unmodifiable views of the live sets, which no code here changes after
	 * initialization.
	 */
	public static Set<FfmpegAudioEncoder> getAudioEncoders() {
		return Collections.unmodifiableSet(AUDIO_ENCODERS);
	}
	
	public static Set<FfmpegCodec2> getVideoEncoders() {
		return Collections.unmodifiableSet(VIDEO_ENCODERS);
	}

	/**
	 * Iterables.find with a null default returns the first registered encoder whose getCodec()
	 * equals the argument, or null when none does.
	 */
	public static FfmpegCodec2 findVideoEncoder(MediaFormats MediaFormats) {
		return Iterables.find(getVideoEncoders(), new VideoEncoderTypePredicate(MediaFormats), null);
	}
	
	/**
	 * Does the same scan over the audio encoders, matching getSpecification() against mediaType;
	 * null means no registered encoder has that id.
	 */
	public static FfmpegAudioEncoder findAudioEncoder(AudioCodecId mediaType) {
		return Iterables.find(getAudioEncoders(), new AudioEncoderMediaTypePredicate(mediaType), null);
	}
	
	/**
	 * Builds eagerly and adds to the set, so the returned constant and the set entry are the same
	 * instance.
	 */
	private static FfmpegCodec2 registerVideoEncoder(FfmpegCodecBuilder builder) {
		FfmpegCodec2 encoder = builder.build();
		VIDEO_ENCODERS.add(encoder);
		return encoder;
	}
	
	private static FfmpegAudioEncoder registerAudioEncoder(FfmpegAudioEncoderBuilder builder) {
		FfmpegAudioEncoder encoder = builder.build();
		AUDIO_ENCODERS.add(encoder);
		return encoder;
	}
	
}
