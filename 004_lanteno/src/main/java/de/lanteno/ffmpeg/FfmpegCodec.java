/*
 * Keeps a fixed catalogue of libavcodec codec names, each tied to a CodecIds value and to flags
 * saying whether it can decode and encode. Every constant is built through register, which appends
 * it to ALL_CODECS, a LinkedHashSet that iterates in declaration order and is complete once class
 * initialization ends. The static find methods hand that set and a predicate to
 * CollectionUtils.find. When several entries share a specification, declaration order decides
 * which one a lookup meets first. Instances compare by identity, since equals and hashCode are not
 * overridden.
 */
package de.lanteno.ffmpeg;

import de.lanteno.media.av.CodecIds;
import de.lanteno.util.CollectionUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FfmpegCodec {

	/**
	 * Passed as the library name by FfmpegAudioEncoder and FfmpegAudioEncoderBuilder to their
	 * superclass constructors.
	 */
	public final static String LIBRARY_NAME = "ffmpeg libavcodec";

	/**
	 * Must be declared above the constants, because static initializers run top to bottom and
	 * register would otherwise add to a null field and throw NullPointerException.
	 */
	private static final Set<FfmpegCodec> ALL_CODECS = new LinkedHashSet<>();

	/**
	 * Arguments are name, specification, canDecode, canEncode in that order. So true, true here
	 * means decode and encode, while an entry with false, true, such as LIBFAAC, is encode-only.
	 */
	public static final FfmpegCodec AAC = register("aac", CodecIds.AAC, true, true);
	public static final FfmpegCodec DCA = register("dca", CodecIds.DCA, true, true);
	/**
	 * This is the second entry for CodecIds.AAC and it only encodes. Because aac is declared first
	 * and also encodes, the set offers aac to any lookup before libfaac.
	 */
	public static final FfmpegCodec LIBFAAC = register("libfaac", CodecIds.AAC, false, true);
	public static final FfmpegCodec TRUEHD = register("truehd", CodecIds.TRUEHD, true, false);
	public static final FfmpegCodec VC1 = register("vc1", CodecIds.VC1, true, false);
	public static final FfmpegCodec ALAC = register("alac", CodecIds.ALAC, true, false);
	/**
	 * Three entries share CodecIds.MP3: libmp3lame only encodes, while mp3 and mp3float only
	 * decode. findDecoderBySpecification(CodecIds.MP3) therefore rejects this one in
	 * DecoderSpecificationPredicate and meets mp3 before mp3float.
	 */
	public static final FfmpegCodec LIBMP3LAME = register("libmp3lame", CodecIds.MP3, false, true);
	public static final FfmpegCodec MP1 = register("mp1", CodecIds.MP1, true, false);
	public static final FfmpegCodec MP2 = register("mp2", CodecIds.MP2, true, true);
	public static final FfmpegCodec MP3 = register("mp3", CodecIds.MP3, true, false);
	public static final FfmpegCodec MP3FLOAT = register("mp3float", CodecIds.MP3, true, false);
	public static final FfmpegCodec AC3 = register("ac3", CodecIds.AC3, true, true);
	public static final FfmpegCodec ADPCM_IMA_QT = register("adpcm_ima_qt", CodecIds.ADPCM_IMA_QT, true, true);
	public static final FfmpegCodec ADPCM_IMA_WAV = register("adpcm_ima_wav", CodecIds.ADPCM_IMA_WAV, true, true);
	public static final FfmpegCodec ADPCM_MS = register("adpcm_ms", CodecIds.ADPCM_MS, true, true);
	public static final FfmpegCodec FLAC = register("flac", CodecIds.FLAC, true, true);
	public static final FfmpegCodec PCM_ALAW = register("pcm_alaw", CodecIds.PCM_ALAW, true, true);
	public static final FfmpegCodec PCM_BLURAY = register("pcm_bluray", CodecIds.PCM_BLURAY, true, false);
	public static final FfmpegCodec PCM_DVD = register("pcm_dvd", CodecIds.PCM_DVD, true, false);
	public static final FfmpegCodec PCM_F32BE = register("pcm_f32be", CodecIds.PCM_F32BE, true, true);
	public static final FfmpegCodec PCM_F32LE = register("pcm_f32le", CodecIds.PCM_F32LE, true, true);
	public static final FfmpegCodec PCM_F64BE = register("pcm_f64be", CodecIds.PCM_F64BE, true, true);
	public static final FfmpegCodec PCM_F64LE = register("pcm_f64le", CodecIds.PCM_F64LE, true, true);
	public static final FfmpegCodec PCM_MULAW = register("pcm_mulaw", CodecIds.PCM_MULAW, true, true);
	public static final FfmpegCodec PCM_S16BE = register("pcm_s16be", CodecIds.PCM_S16BE, true, true);
	public static final FfmpegCodec PCM_S16LE = register("pcm_s16le", CodecIds.PCM_S16LE, true, true);
	public static final FfmpegCodec PCM_S16LE_PLANAR = register("pcm_s16le_planar", CodecIds.PCM_S16LE_PLANAR, true, false);
	public static final FfmpegCodec PCM_S24BE = register("pcm_s24be", CodecIds.PCM_S24BE, true, true);
	public static final FfmpegCodec PCM_S24DAUD = register("pcm_s24daud", CodecIds.PCM_S24DAUD, true, true);
	public static final FfmpegCodec PCM_S24LE = register("pcm_s24le", CodecIds.PCM_S24LE, true, true);
	public static final FfmpegCodec PCM_S32BE = register("pcm_s32be", CodecIds.PCM_S32BE, true, true);
	public static final FfmpegCodec PCM_S32LE = register("pcm_s32le", CodecIds.PCM_S32LE, true, true);
	public static final FfmpegCodec PCM_S8 = register("pcm_s8", CodecIds.PCM_S8, true, true);
	public static final FfmpegCodec PCM_U16BE = register("pcm_u16be", CodecIds.PCM_U16BE, true, true);
	public static final FfmpegCodec PCM_U16LE = register("pcm_u16le", CodecIds.PCM_U16LE, true, true);
	public static final FfmpegCodec PCM_U24BE = register("pcm_u24be", CodecIds.PCM_U24BE, true, true);
	public static final FfmpegCodec PCM_U24LE = register("pcm_u24le", CodecIds.PCM_U24LE, true, true);
	public static final FfmpegCodec PCM_U32BE = register("pcm_u32be", CodecIds.PCM_U32BE, true, true);
	public static final FfmpegCodec PCM_U32LE = register("pcm_u32le", CodecIds.PCM_U32LE, true, true);
	public static final FfmpegCodec PCM_U8 = register("pcm_u8", CodecIds.PCM_U8, true, true);
	public static final FfmpegCodec WMAV1 = register("wmav1", CodecIds.WMAV1, true, true);
	public static final FfmpegCodec WMAV2 = register("wmav2", CodecIds.WMAV2, true, true);
	public static final FfmpegCodec WMALOSSLESS = register("wmalossless", CodecIds.WMALOSSLESS, true, false);
	public static final FfmpegCodec WMAPRO = register("wmapro", CodecIds.WMAPRO, true, false);
	public static final FfmpegCodec WMAVOICE = register("wmavoice", CodecIds.WMAVOICE, true, false);
	public static final FfmpegCodec VORBIS = register("vorbis", CodecIds.VORBIS, true, true);
	/**
	 * vorbis and libvorbis share CodecIds.VORBIS with both flags set, so in either direction the
	 * earlier vorbis entry is iterated first.
	 */
	public static final FfmpegCodec LIBVORBIS = register("libvorbis", CodecIds.VORBIS, true, true);
	public static final FfmpegCodec OPUS = register("opus", CodecIds.OPUS, true, false);

	public static final FfmpegCodec ASS = register("ass", CodecIds.ASS, true, true);

	public static final FfmpegCodec BMP = register("bmp", CodecIds.BMP, true, true);
	public static final FfmpegCodec HQ_HQA = register("hq_hqa", CodecIds.HQ_HQA, true, false);
	public static final FfmpegCodec HQX = register("hqx", CodecIds.HQX, true, false);
	public static final FfmpegCodec CLLC = register("cllc", CodecIds.CLLC, true, false);
	public static final FfmpegCodec DPX = register("dpx", CodecIds.DPX, true, true);

	public static final FfmpegCodec DVVIDEO = register("dvvideo", CodecIds.DVVIDEO, true, true);
	public static final FfmpegCodec FFV1 = register("ffv1", CodecIds.FFV1, true, true);
	public static final FfmpegCodec FLV = register("flv", CodecIds.FLV, true, true);
	public static final FfmpegCodec FRAPS = register("fraps", CodecIds.FRAPS, true, false);
	public static final FfmpegCodec GIF = register("gif", CodecIds.GIF, true, true);
	public static final FfmpegCodec H264 = register("h264", CodecIds.H264, true, false);
	public static final FfmpegCodec HAP = register("hap", CodecIds.HAP, true, false);
	public static final FfmpegCodec HEVC = register("hevc", CodecIds.HEVC, true, false);
	public static final FfmpegCodec JPEG2000 = register("jpeg2000", CodecIds.JPEG2000, true, true);
	/**
	 * h264 above only decodes; libopenh264 and libx264 are the encode-only entries for the same
	 * specification, in that order.
	 */
	public static final FfmpegCodec LIBOPENH264 = register("libopenh264", CodecIds.H264, false, true);
	public static final FfmpegCodec LIBX264 = register("libx264", CodecIds.H264, false, true);
	public static final FfmpegCodec MJPEG = register("mjpeg", CodecIds.MJPEG, true, true);
	public static final FfmpegCodec MJPEGB = register("mjpegb", CodecIds.MJPEGB, true, false);
	public static final FfmpegCodec MOV_TEXT = register("mov_text", CodecIds.MOV_TEXT, true, true);
	public static final FfmpegCodec MPEG1VIDEO = register("mpeg1video", CodecIds.MPEG1VIDEO, true, true);
	public static final FfmpegCodec MPEG2VIDEO = register("mpeg2video", CodecIds.MPEG2VIDEO, true, true);
	public static final FfmpegCodec MPEG4 = register("mpeg4", CodecIds.MPEG4, true, true);
	public static final FfmpegCodec MSMPEG4V1 = register("msmpeg4v1", CodecIds.MSMPEG4V1, true, true);
	public static final FfmpegCodec MSMPEG4V2 = register("msmpeg4v2", CodecIds.MSMPEG4V2, true, true);
	public static final FfmpegCodec MSMPEG4 = register("msmpeg4", CodecIds.MSMPEG4, true, true);
	public static final FfmpegCodec PGSSUB = register("pgssub", CodecIds.PGSSUB, true, false); // Picture based subtitles.
	public static final FfmpegCodec PNG = register("png", CodecIds.PNG, true, true);
	public static final FfmpegCodec RAWVIDEO = register("rawvideo", CodecIds.RAWVIDEO, true, true);
	public static final FfmpegCodec SRT = register("srt", CodecIds.SRT, true, true);
	public static final FfmpegCodec SVQ3 = register("svq3", CodecIds.SVQ3, true, false);
	public static final FfmpegCodec TARGA = register("targa", CodecIds.TARGA, true, true);
	public static final FfmpegCodec TIFF = register("tiff", CodecIds.TIFF, true, true);
	public static final FfmpegCodec V210 = register("v210", CodecIds.V210, true, true);
	public static final FfmpegCodec WMV1 = register("wmv1", CodecIds.WMV1, true, true);
	public static final FfmpegCodec WMV2 = register("wmv2", CodecIds.WMV2, true, true);
	public static final FfmpegCodec WMV3 = register("wmv3", CodecIds.WMV3, true, false);
	public static final FfmpegCodec CFHD = register("cfhd", CodecIds.CFHD, true, false);
	public static final FfmpegCodec VP8 = register("vp8", CodecIds.VP8, true, false);
	public static final FfmpegCodec VP9 = register("vp9", CodecIds.VP9, true, false);
	/**
	 * libvpx and libvpx-vp9 carry the VP8 and VP9 specifications with both flags set, while the
	 * plain vp8 and vp9 entries only decode.
	 */
	public static final FfmpegCodec LIBVPX = register("libvpx", CodecIds.VP8, true, true);
	public static final FfmpegCodec LIBVPX_VP9 = register("libvpx-vp9", CodecIds.VP9, true, true);
	public static final FfmpegCodec AIC = register("aic", CodecIds.AIC, true, false);
	public static final FfmpegCodec DNXHD = register("dnxhd", CodecIds.DNXHD, true, true);
	public static final FfmpegCodec QTRLE = register("qtrle", CodecIds.QTRLE, true, true);
	
	/**
	 * FfmpegAudioEncoder passes this name to AVCodec.find_encoder_by_name, so it has to match the
	 * native encoder name.
	 */
	private final String name;
	/**
	 * Package-private so that predicates in this package, such as DecoderSpecificationPredicate,
	 * can read it directly.
	 */
	final CodecIds specification;
	private final boolean canEncode;
	private final boolean canDecode;

	/**
	 * Private, so instances come only from register, which keeps ALL_CODECS holding every codec
	 * created.
	 */
	private FfmpegCodec(String name, CodecIds specification,
			boolean canDecode, boolean canEncode) {
		this.name = name;
		this.specification = specification;
		this.canDecode = canDecode;
		this.canEncode = canEncode;
	}

	private static FfmpegCodec register(String name, CodecIds specification, boolean canDecode, boolean canEncode) {
		FfmpegCodec codec = new FfmpegCodec(name, specification, canDecode, canEncode);
		ALL_CODECS.add(codec);
		return codec;
	}
	
	/**
	 * Returns a read-only view of the live set; its contents cannot change after class
	 * initialization, because only the static initializers call register.
	 */
	public static Set<FfmpegCodec> getAll() {
		return Collections.unmodifiableSet(ALL_CODECS);
	}

	public String getName() {
		return name;
	}

	public CodecIds getSpecification() {
		return specification;
	}

	public boolean canEncode() {
		return canEncode;
	}

	public boolean canDecode() {
		return canDecode;
	}

	/**
	 * Scans ALL_CODECS in declaration order, with CodecNamePredicate doing the matching.
	 */
	public static FfmpegCodec findByName(String name) {
		return CollectionUtils.find(ALL_CODECS, new CodecNamePredicate(name));
	}

	/**
	 * Only entries with canDecode true and an equal specification pass. For CodecIds.H264,
	 * libopenh264 and libx264 fail on canDecode, and h264 is the one that passes.
	 */
	public static FfmpegCodec findDecoderBySpecification(CodecIds specification) {
		return CollectionUtils.find(ALL_CODECS, new DecoderSpecificationPredicate(specification));
	}

	/**
	 * Uses the same scan as the decoder lookup but with EncoderSpecificationPredicate.
	 */
	public static FfmpegCodec findEncoderBySpecification(CodecIds specification) {
		return CollectionUtils.find(ALL_CODECS, new EncoderSpecificationPredicate(specification));
	}
	
	@Override
	public String toString() {
		return "AVCodec [name=" + name + ", specification=" + specification
				+ ", canDecode=" + canDecode + ", canEncode=" + canEncode
				+ "]";
	}

}
