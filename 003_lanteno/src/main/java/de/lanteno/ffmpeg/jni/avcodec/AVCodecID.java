package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.media.av.Codec2;

/**
 * The ffmpeg codec ids of the codecs that the program names (Codec2, FfmpegCodec); the binding
 * hands any other id on as AV_CODEC_ID_NONE. Numeric values come from the native value() call,
 * not from Java ordinals. fromValue maps a native value back to a constant. Each constant carries
 * the codec that fromCodec maps to it, or null where no muxed stream has that codec.
 */
@PlatformTarget(name = "libavcodec/avcodec.h")
public enum AVCodecID implements IntEnum<AVCodecID> {

	AV_CODEC_ID_NONE(null),
	AV_CODEC_ID_MJPEG(Codec2.JPG),
	AV_CODEC_ID_RAWVIDEO(Codec2.RAW_VIDEO),
	AV_CODEC_ID_H264(Codec2.H264),
	AV_CODEC_ID_V210(Codec2.V210),
	AV_CODEC_ID_PRORES(Codec2.PRORES),
	AV_CODEC_ID_HEVC(Codec2.HEVC),
	AV_CODEC_ID_PCM_S16LE(Codec2.PCM_S16_LE),
	AV_CODEC_ID_PCM_S16BE(Codec2.PCM_S16_BE),
	AV_CODEC_ID_PCM_S24LE(Codec2.PCM_S24_LE),
	AV_CODEC_ID_PCM_S24BE(Codec2.PCM_S24_BE),
	AV_CODEC_ID_PCM_S32LE(Codec2.PCM_S32_LE),
	AV_CODEC_ID_PCM_F32LE(Codec2.PCM_F32_LE),
	AV_CODEC_ID_AAC(Codec2.AAC),
	AV_CODEC_ID_MP3(Codec2.MP3),
	AV_CODEC_ID_AC3(Codec2.AC3),
	AV_CODEC_ID_MPEG4(Codec2.MPEG4),
	AV_CODEC_ID_FLV1(Codec2.FLV),
	AV_CODEC_ID_WMV2(Codec2.WMV2),
	AV_CODEC_ID_MP2(Codec2.MP2),
	AV_CODEC_ID_WMAV2(Codec2.WMA2),
	AV_CODEC_ID_MPEG1VIDEO(Codec2.MPEG1),
	AV_CODEC_ID_MPEG2VIDEO(Codec2.MPEG2),
	AV_CODEC_ID_MJPEGB(Codec2.MJPEGB),
	AV_CODEC_ID_MSMPEG4V1(Codec2.MSMPEG4V1),
	AV_CODEC_ID_MSMPEG4V2(Codec2.MSMPEG4V2),
	AV_CODEC_ID_MSMPEG4V3(Codec2.MSMPEG4V3),
	AV_CODEC_ID_WMV1(Codec2.WMV1),
	AV_CODEC_ID_SVQ3(Codec2.SVQ3),
	AV_CODEC_ID_DVVIDEO(Codec2.DV),
	AV_CODEC_ID_FFV1(Codec2.FFV1),
	AV_CODEC_ID_QTRLE(Codec2.QTRLE),
	AV_CODEC_ID_PNG(Codec2.PNG),
	AV_CODEC_ID_VC1(Codec2.VC1),
	AV_CODEC_ID_WMV3(Codec2.WMV3),
	AV_CODEC_ID_FRAPS(Codec2.FRAPS),
	AV_CODEC_ID_BMP(Codec2.BMP),
	AV_CODEC_ID_JPEG2000(Codec2.JPEG2000),
	AV_CODEC_ID_TARGA(Codec2.TGA),
	AV_CODEC_ID_TIFF(Codec2.TIFF),
	AV_CODEC_ID_GIF(Codec2.GIF),
	AV_CODEC_ID_DNXHD(Codec2.DNXHD),
	AV_CODEC_ID_DPX(Codec2.DPX),
	AV_CODEC_ID_VP8(Codec2.VP8),
	AV_CODEC_ID_CLLC(Codec2.CLLC),
	AV_CODEC_ID_VP9(Codec2.VP9),
	AV_CODEC_ID_AIC(Codec2.AIC),
	AV_CODEC_ID_WEBP(Codec2.WEBP),
	AV_CODEC_ID_HQX(Codec2.HQX),
	AV_CODEC_ID_HQ_HQA(Codec2.CANOPUS),
	AV_CODEC_ID_HAP(Codec2.HAP),
	AV_CODEC_ID_CFHD(Codec2.CFHD),
	AV_CODEC_ID_PCM_U16LE(Codec2.PCM_U16_LE),
	AV_CODEC_ID_PCM_U16BE(Codec2.PCM_U16_BE),
	AV_CODEC_ID_PCM_S8(Codec2.PCM_S8),
	AV_CODEC_ID_PCM_U8(Codec2.PCM_U8),
	AV_CODEC_ID_PCM_MULAW(Codec2.PCM_MULAW),
	AV_CODEC_ID_PCM_ALAW(Codec2.PCM_ALAW),
	AV_CODEC_ID_PCM_S32BE(Codec2.PCM_S32_BE),
	AV_CODEC_ID_PCM_U32LE(Codec2.PCM_U32_LE),
	AV_CODEC_ID_PCM_U32BE(Codec2.PCM_U32_BE),
	AV_CODEC_ID_PCM_U24LE(Codec2.PCM_U24_LE),
	AV_CODEC_ID_PCM_U24BE(Codec2.PCM_U24_BE),
	AV_CODEC_ID_PCM_S24DAUD(Codec2.PCM_S24_DA),
	AV_CODEC_ID_PCM_S16LE_PLANAR(Codec2.PCM_S16LE_PLANAR),
	AV_CODEC_ID_PCM_DVD(Codec2.PCM_DVD),
	AV_CODEC_ID_PCM_F32BE(Codec2.PCM_F32_BE),
	AV_CODEC_ID_PCM_F64BE(Codec2.PCM_F64_BE),
	AV_CODEC_ID_PCM_F64LE(Codec2.PCM_F64_LE),
	AV_CODEC_ID_PCM_BLURAY(Codec2.PCM_BLURAY),
	AV_CODEC_ID_ADPCM_IMA_QT(Codec2.ADPCM_IMA_QT),
	AV_CODEC_ID_ADPCM_IMA_WAV(Codec2.ADPCM_IMA_WAV),
	AV_CODEC_ID_ADPCM_MS(Codec2.ADPCM_MS),
	AV_CODEC_ID_DTS(Codec2.DCA),
	AV_CODEC_ID_VORBIS(Codec2.VORBIS),
	AV_CODEC_ID_WMAV1(Codec2.WMA1),
	AV_CODEC_ID_FLAC(Codec2.FLAC),
	AV_CODEC_ID_ALAC(Codec2.ALAC),
	AV_CODEC_ID_WMAVOICE(Codec2.WMA_VOICE),
	AV_CODEC_ID_WMAPRO(Codec2.WMA_PRO),
	AV_CODEC_ID_WMALOSSLESS(Codec2.WMA_LOSSLESS),
	AV_CODEC_ID_MP1(Codec2.MP1),
	AV_CODEC_ID_TRUEHD(Codec2.TRUE_HD),
	AV_CODEC_ID_OPUS(Codec2.OPUS),
	// read, never handed to a muxer
	AV_CODEC_ID_MOV_TEXT(null),
	AV_CODEC_ID_HDMV_PGS_SUBTITLE(null),
	AV_CODEC_ID_SUBRIP(null),
	AV_CODEC_ID_ASS(null),
	AV_CODEC_ID_H263(null),
	AV_CODEC_ID_THEORA(null),
	AV_CODEC_ID_VP6(null),
	AV_CODEC_ID_DIRAC(null),
	AV_CODEC_ID_UTVIDEO(null),
	AV_CODEC_ID_SHEERVIDEO(null),
	AV_CODEC_ID_AV1(null),
	AV_CODEC_ID_AMR_NB(null),
	AV_CODEC_ID_EAC3(null),
	AV_CODEC_ID_DVD_SUBTITLE(null),
	AV_CODEC_ID_DVB_SUBTITLE(null),
	AV_CODEC_ID_SRT(null);

	private final Codec2 codec;

	AVCodecID(Codec2 codec) {
		this.codec = codec;
	}

	@Override
	public native int value();

	public static AVCodecID fromValue(int value) {
		return JNI.enumFromValue(value, AVCodecID.values());
	}

	/**
	 * The ffmpeg id of a codec that the muxers are handed (a video or audio codec that FfmpegCodec
	 * names); AV_CODEC_ID_NONE for any other.
	 */
	public static AVCodecID fromCodec(Codec2 codec) {
		for (AVCodecID id : values()) {
			if (id.codec == codec) {
				return id;
			}
		}
		return AV_CODEC_ID_NONE;
	}
}
