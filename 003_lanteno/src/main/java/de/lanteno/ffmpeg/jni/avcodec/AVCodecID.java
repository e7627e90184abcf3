package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.media.av.Codec2;

/**
 * The ffmpeg codec ids that the bindings use. Numeric values come from the native value() call,
 * not from Java ordinals. fromValue maps a native value back to a constant.
 */
@PlatformTarget(name = "libavcodec/avcodec.h")
public enum AVCodecID implements IntEnum<AVCodecID> {

	AV_CODEC_ID_NONE,
	AV_CODEC_ID_MJPEG,
	AV_CODEC_ID_RAWVIDEO,
	AV_CODEC_ID_H264,
	AV_CODEC_ID_V210,
	AV_CODEC_ID_PRORES,
	AV_CODEC_ID_HEVC,
	AV_CODEC_ID_PCM_S16LE,
	AV_CODEC_ID_PCM_S16BE,
	AV_CODEC_ID_PCM_S24LE,
	AV_CODEC_ID_PCM_S24BE,
	AV_CODEC_ID_PCM_S32LE,
	AV_CODEC_ID_PCM_F32LE,
	AV_CODEC_ID_AAC,
	AV_CODEC_ID_MP3,
	AV_CODEC_ID_AC3,
	AV_CODEC_ID_MPEG4,
	AV_CODEC_ID_FLV1,
	AV_CODEC_ID_WMV2,
	AV_CODEC_ID_MP2,
	AV_CODEC_ID_WMAV2;

	@Override
	public native int value();

	public static AVCodecID fromValue(int value) {
		return JNI.enumFromValue(value, AVCodecID.values());
	}

	/**
	 * The ffmpeg id of a codec; AV_CODEC_ID_NONE for a codec without one of the ids above.
	 */
	public static AVCodecID fromCodec(Codec2 codec) {
		if (codec == Codec2.H264) {
			return AV_CODEC_ID_H264;
		} else if (codec == Codec2.HEVC) {
			return AV_CODEC_ID_HEVC;
		} else if (codec == Codec2.PRORES) {
			return AV_CODEC_ID_PRORES;
		} else if (codec == Codec2.RAW_VIDEO) {
			return AV_CODEC_ID_RAWVIDEO;
		} else if (codec == Codec2.V210) {
			return AV_CODEC_ID_V210;
		} else if (codec == Codec2.JPG) {
			return AV_CODEC_ID_MJPEG;
		} else if (codec == Codec2.PCM_S16_LE) {
			return AV_CODEC_ID_PCM_S16LE;
		} else if (codec == Codec2.PCM_S16_BE) {
			return AV_CODEC_ID_PCM_S16BE;
		} else if (codec == Codec2.PCM_S24_LE) {
			return AV_CODEC_ID_PCM_S24LE;
		} else if (codec == Codec2.PCM_S24_BE) {
			return AV_CODEC_ID_PCM_S24BE;
		} else if (codec == Codec2.PCM_S32_LE) {
			return AV_CODEC_ID_PCM_S32LE;
		} else if (codec == Codec2.PCM_F32_LE) {
			return AV_CODEC_ID_PCM_F32LE;
		} else if (codec == Codec2.AAC) {
			return AV_CODEC_ID_AAC;
		} else if (codec == Codec2.MP3) {
			return AV_CODEC_ID_MP3;
		} else if (codec == Codec2.AC3) {
			return AV_CODEC_ID_AC3;
		} else if (codec == Codec2.MPEG4) {
			return AV_CODEC_ID_MPEG4;
		} else if (codec == Codec2.FLV) {
			return AV_CODEC_ID_FLV1;
		} else if (codec == Codec2.WMV2) {
			return AV_CODEC_ID_WMV2;
		} else if (codec == Codec2.MP2) {
			return AV_CODEC_ID_MP2;
		} else if (codec == Codec2.WMA2) {
			return AV_CODEC_ID_WMAV2;
		}
		return AV_CODEC_ID_NONE;
	}
}
