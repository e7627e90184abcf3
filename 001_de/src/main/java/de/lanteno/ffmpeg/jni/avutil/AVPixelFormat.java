/*
 * Mirrors libavutil's pixel format enumeration for JNI and converts between it and the library's
 * own PixelFormat by constant name. Each constant's integer comes from native code through
 * value(), and fromValue resolves an integer through JNI.enumFromValue with every constant as a
 * candidate. Both conversions add or strip the 11-character "AV_PIX_FMT_" prefix. The five YUVJ
 * full-range constants are kept out of that mapping, and toMPEGRange turns one of them into its
 * plain YUV counterpart so that it can be converted.
 */
package de.lanteno.ffmpeg.jni.avutil;

import com.google.common.base.Preconditions;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.PixelFormat;

@Include(value = "libavutil/pixfmt.h")
public enum AVPixelFormat implements IntEnum<AVPixelFormat>{

	AV_PIX_FMT_NONE,
	AV_PIX_FMT_YUV420P,
	AV_PIX_FMT_YUYV422,
	AV_PIX_FMT_RGB24,
	AV_PIX_FMT_BGR24,
	AV_PIX_FMT_YUV422P,
	AV_PIX_FMT_YUV444P,
	AV_PIX_FMT_YUV410P,
	AV_PIX_FMT_YUV411P,
	AV_PIX_FMT_GRAY8,
	AV_PIX_FMT_MONOWHITE,
	AV_PIX_FMT_MONOBLACK,
	AV_PIX_FMT_PAL8,
	AV_PIX_FMT_YUVJ420P,
	AV_PIX_FMT_YUVJ422P,
	AV_PIX_FMT_YUVJ444P,
	AV_PIX_FMT_UYVY422,
	AV_PIX_FMT_UYYVYY411,
	AV_PIX_FMT_BGR8,
	AV_PIX_FMT_BGR4,
	AV_PIX_FMT_BGR4_BYTE,
	AV_PIX_FMT_RGB8,
	AV_PIX_FMT_RGB4,
	AV_PIX_FMT_RGB4_BYTE,
	AV_PIX_FMT_NV12,
	AV_PIX_FMT_NV21,
	AV_PIX_FMT_ARGB,
	AV_PIX_FMT_RGBA,
	AV_PIX_FMT_ABGR,
	AV_PIX_FMT_BGRA,
	AV_PIX_FMT_GRAY16BE,
	AV_PIX_FMT_GRAY16LE,
	AV_PIX_FMT_YUV440P,
	AV_PIX_FMT_YUVJ440P,
	AV_PIX_FMT_YUVA420P,
	AV_PIX_FMT_RGB48BE,
	AV_PIX_FMT_RGB48LE,
	AV_PIX_FMT_RGB565BE,
	AV_PIX_FMT_RGB565LE,
	AV_PIX_FMT_RGB555BE,
	AV_PIX_FMT_RGB555LE,
	AV_PIX_FMT_BGR565BE,
	AV_PIX_FMT_BGR565LE,
	AV_PIX_FMT_BGR555BE,
	AV_PIX_FMT_BGR555LE,
	AV_PIX_FMT_VAAPI_MOCO,
	AV_PIX_FMT_VAAPI_IDCT,
	AV_PIX_FMT_VAAPI_VLD,
	AV_PIX_FMT_YUV420P16LE,
	AV_PIX_FMT_YUV420P16BE,
	AV_PIX_FMT_YUV422P16LE,
	AV_PIX_FMT_YUV422P16BE,
	AV_PIX_FMT_YUV444P16LE,
	AV_PIX_FMT_YUV444P16BE,
	AV_PIX_FMT_DXVA2_VLD,
	AV_PIX_FMT_RGB444LE,
	AV_PIX_FMT_RGB444BE,
	AV_PIX_FMT_BGR444LE,
	AV_PIX_FMT_BGR444BE,
	AV_PIX_FMT_GRAY8A,
	AV_PIX_FMT_BGR48BE,
	AV_PIX_FMT_BGR48LE,
	AV_PIX_FMT_YUV420P9BE,
	AV_PIX_FMT_YUV420P9LE,
	AV_PIX_FMT_YUV420P10BE,
	AV_PIX_FMT_YUV420P10LE,
	AV_PIX_FMT_YUV422P10BE,
	AV_PIX_FMT_YUV422P10LE,
	AV_PIX_FMT_YUV444P9BE,
	AV_PIX_FMT_YUV444P9LE,
	AV_PIX_FMT_YUV444P10BE,
	AV_PIX_FMT_YUV444P10LE,
	AV_PIX_FMT_YUV422P9BE,
	AV_PIX_FMT_YUV422P9LE,
	AV_PIX_FMT_RGBA64BE,
	AV_PIX_FMT_RGBA64LE,
	AV_PIX_FMT_BGRA64BE,
	AV_PIX_FMT_BGRA64LE,
	AV_PIX_FMT_GBRP,
	AV_PIX_FMT_GBRP9BE,
	AV_PIX_FMT_GBRP9LE,
	AV_PIX_FMT_GBRP10BE,
	AV_PIX_FMT_GBRP10LE,
	AV_PIX_FMT_GBRP16BE,
	AV_PIX_FMT_GBRP16LE,
	AV_PIX_FMT_YUVA420P9BE,
	AV_PIX_FMT_YUVA420P9LE,
	AV_PIX_FMT_YUVA422P9BE,
	AV_PIX_FMT_YUVA422P9LE,
	AV_PIX_FMT_YUVA444P9BE,
	AV_PIX_FMT_YUVA444P9LE,
	AV_PIX_FMT_YUVA420P10BE,
	AV_PIX_FMT_YUVA420P10LE,
	AV_PIX_FMT_YUVA422P10BE,
	AV_PIX_FMT_YUVA422P10LE,
	AV_PIX_FMT_YUVA444P10BE,
	AV_PIX_FMT_YUVA444P10LE,
	AV_PIX_FMT_YUVA420P16BE,
	AV_PIX_FMT_YUVA420P16LE,
	AV_PIX_FMT_YUVA422P16BE,
	AV_PIX_FMT_YUVA422P16LE,
	AV_PIX_FMT_YUVA444P16BE,
	AV_PIX_FMT_YUVA444P16LE,
	AV_PIX_FMT_VDPAU,
	AV_PIX_FMT_XYZ12LE,
	AV_PIX_FMT_XYZ12BE,
	AV_PIX_FMT_NV16,
	AV_PIX_FMT_NV20LE,
	AV_PIX_FMT_NV20BE,
	AV_PIX_FMT_0RGB,
	AV_PIX_FMT_RGB0,
	AV_PIX_FMT_0BGR,
	AV_PIX_FMT_BGR0,
	AV_PIX_FMT_YUVA444P,
	AV_PIX_FMT_YUVA422P,
	AV_PIX_FMT_YUV420P12BE,
	AV_PIX_FMT_YUV420P12LE,
	AV_PIX_FMT_YUV420P14BE,
	AV_PIX_FMT_YUV420P14LE,
	AV_PIX_FMT_YUV422P12BE,
	AV_PIX_FMT_YUV422P12LE,
	AV_PIX_FMT_YUV422P14BE,
	AV_PIX_FMT_YUV422P14LE,
	AV_PIX_FMT_YUV444P12BE,
	AV_PIX_FMT_YUV444P12LE,
	AV_PIX_FMT_YUV444P14BE,
	AV_PIX_FMT_YUV444P14LE,
	AV_PIX_FMT_GBRP12BE,
	AV_PIX_FMT_GBRP12LE,
	AV_PIX_FMT_GBRP14BE,
	AV_PIX_FMT_GBRP14LE,
	AV_PIX_FMT_GBRAP,
	AV_PIX_FMT_GBRAP16BE,
	AV_PIX_FMT_GBRAP16LE,
	AV_PIX_FMT_YUVJ411P,
	AV_PIX_FMT_BAYER_BGGR8,
	AV_PIX_FMT_BAYER_RGGB8,
	AV_PIX_FMT_BAYER_GBRG8,
	AV_PIX_FMT_BAYER_GRBG8,
	AV_PIX_FMT_BAYER_BGGR16LE,
	AV_PIX_FMT_BAYER_BGGR16BE,
	AV_PIX_FMT_BAYER_RGGB16LE,
	AV_PIX_FMT_BAYER_RGGB16BE,
	AV_PIX_FMT_BAYER_GBRG16LE,
	AV_PIX_FMT_BAYER_GBRG16BE,
	AV_PIX_FMT_BAYER_GRBG16LE,
	AV_PIX_FMT_BAYER_GRBG16BE,
	AV_PIX_FMT_AYUV64LE,
	AV_PIX_FMT_AYUV64BE,
	AV_PIX_FMT_P010LE,
	AV_PIX_FMT_P010BE,
	AV_PIX_FMT_GBRAP12BE,
	AV_PIX_FMT_GBRAP12LE,
	AV_PIX_FMT_GBRAP10BE,
	AV_PIX_FMT_GBRAP10LE,
	AV_PIX_FMT_MEDIACODEC,
	AV_PIX_FMT_GRAY12BE,
	AV_PIX_FMT_GRAY12LE,
	AV_PIX_FMT_GRAY10BE,
	AV_PIX_FMT_GRAY10LE,
	AV_PIX_FMT_P016LE,
	AV_PIX_FMT_P016BE,
	AV_PIX_FMT_D3D11,
	AV_PIX_FMT_YUVA422P12BE,
	AV_PIX_FMT_YUVA422P12LE,
	AV_PIX_FMT_YUVA444P12BE,
	AV_PIX_FMT_YUVA444P12LE;

    @Override
	public native int value();
	
	public static AVPixelFormat fromValue(int value) {
		return JNI.enumFromValue(value, AVPixelFormat.values());
	}
	
	/**
	 * Matches by name, so PixelFormat.RGB24 finds AV_PIX_FMT_RGB24. Because the YUVJ constants are
	 * skipped, a PixelFormat named YUVJ420P would find no match and reach the exception, as would
	 * any name without a constant here. A null argument fails with NullPointerException at
	 * pixelFormat.name() on the first non-skipped constant.
	 */
	public static AVPixelFormat fromPixelFormat(final PixelFormat pixelFormat) {
		for (AVPixelFormat avPixelFormat : AVPixelFormat.values()) {
			if (avPixelFormat.isDeprecatedFullRange()) {
				continue;
			}
			if (avPixelFormat.name().equals("AV_PIX_FMT_"+pixelFormat.name())) {
				return avPixelFormat;
			}
		}
		throw new IllegalArgumentException("Unsupported pixel format " + pixelFormat);
	}
	
	/**
	 * AV_PIX_FMT_NONE maps to null, which callers must handle. Otherwise substring(11) drops the
	 * "AV_PIX_FMT_" prefix, so AV_PIX_FMT_YUV420P10LE gives "YUV420P10LE". PixelFormat.valueOf
	 * throws IllegalArgumentException when PixelFormat has no constant of that name.
	 */
	public PixelFormat toPixelFormat() {
		if (this == AV_PIX_FMT_NONE) {
			return null;
		}
		// Full-range constants have no PixelFormat name; toMPEGRange gives a convertible
		// counterpart.
		if (isDeprecatedFullRange()) {
			throw new IllegalArgumentException("Cannot convert deprecated full range pixel format: " + this);
		}
		return PixelFormat.valueOf(name().substring(11));
	}

	/**
	 * True for exactly the five YUVJ constants, which fromPixelFormat skips and toPixelFormat
	 * rejects.
	 */
	public boolean isDeprecatedFullRange() {
		switch (this) {
			case AV_PIX_FMT_YUVJ411P:
			case AV_PIX_FMT_YUVJ420P:
			case AV_PIX_FMT_YUVJ422P:
			case AV_PIX_FMT_YUVJ440P:
			case AV_PIX_FMT_YUVJ444P:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Precondition: only a full-range constant may be passed. Any other constant fails checkState
	 * with IllegalStateException before the switch runs. The mapping drops the J, so
	 * AV_PIX_FMT_YUVJ440P becomes AV_PIX_FMT_YUV440P.
	 */
	public AVPixelFormat toMPEGRange() {
		Preconditions.checkState(isDeprecatedFullRange());
		switch (this) {
			case AV_PIX_FMT_YUVJ411P:
				return AV_PIX_FMT_YUV411P;
			case AV_PIX_FMT_YUVJ420P:
				return AV_PIX_FMT_YUV420P;
			case AV_PIX_FMT_YUVJ422P:
				return AV_PIX_FMT_YUV422P;
			case AV_PIX_FMT_YUVJ440P:
				return AV_PIX_FMT_YUV440P;
			case AV_PIX_FMT_YUVJ444P:
				return AV_PIX_FMT_YUV444P;
			default:
				throw new IllegalArgumentException("Not a full range pixel format");
		}
	}
}
