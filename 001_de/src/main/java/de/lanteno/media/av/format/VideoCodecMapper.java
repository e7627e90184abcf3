/*
 * Maps video codecs and pixel formats between the media layer's types and Core Media and Core
 * Video identifiers, in both directions. The codec mapping loses detail on the way back:
 * toCoreMediaCodec picks one of five ProRes types from the profile, while fromCoreMediaCodec folds
 * all five into Codec2.PRORES. The six pixel formats map one to one in both directions. Every
 * method is static and throws IllegalArgumentException for an unlisted value.
 */
package de.lanteno.media.av.format;

import de.lanteno.apple.frameworks.jni.coremedia.CMFormatDescription.CMVideoCodecType;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBuffer.CVPixelFormatType;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.Named2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.prores.ProResProfile;

public class VideoCodecMapper {
	/**
	 * The profile is consulted only for ProRes. RAW_VIDEO returns null rather than throwing, so
	 * callers must handle null.
	 */
	public static CMVideoCodecType toCoreMediaCodec(VideoCodec videoCodec, Named2 profile) {
		// Codecs are matched by identity against the Codec2 constants.
		if (videoCodec == Codec2.H264) {
			return CMVideoCodecType.kCMVideoCodecType_H264;
		}
		if (videoCodec == Codec2.PRORES) {
			// A missing profile defaults to standard ProRes 422.
			if (profile == null) {
				return CMVideoCodecType.kCMVideoCodecType_AppleProRes422;
			}
            // Profiles are matched with equals; a profile of another type, or a ProResProfile that
            // is none of these five, falls through to the throw below.
            if (profile instanceof ProResProfile) {
                ProResProfile p = (ProResProfile)profile;
                if (p.equals(ProResProfile.PRORES_422)) {
                    return CMVideoCodecType.kCMVideoCodecType_AppleProRes422;
                }
                if (p.equals(ProResProfile.PRORES_422_HQ)) {
                    return CMVideoCodecType.kCMVideoCodecType_AppleProRes422HQ;
                }
                if (p.equals(ProResProfile.PRORES_422_LT)) {
                    return CMVideoCodecType.kCMVideoCodecType_AppleProRes422LT;
                }
                if (p.equals(ProResProfile.PRORES_422_PROXY)) {
                    return CMVideoCodecType.kCMVideoCodecType_AppleProRes422Proxy;
                }
                if (p.equals(ProResProfile.PRORES_4444)) {
                    return CMVideoCodecType.kCMVideoCodecType_AppleProRes4444;
                }
            }
            throw new IllegalArgumentException("no ProRes Profile " + profile);
		}
		if (videoCodec == Codec2.MPEG4) {
			return CMVideoCodecType.kCMVideoCodecType_MPEG4Video;
		}
		if (videoCodec == Codec2.JPG) {
			return CMVideoCodecType.kCMVideoCodecType_JPEG;
		}
		if (videoCodec == Codec2.MPEG2) {
			return CMVideoCodecType.kCMVideoCodecType_MPEG2Video;
		}
		// RAW_VIDEO has no Core Media codec type, and fromCoreMediaCodec has no reverse mapping
		// for it.
		if (videoCodec == Codec2.RAW_VIDEO) {
			return null;
		}
		throw new IllegalArgumentException("Unsupported codec " + videoCodec);
	}
	
	/**
	 * Returns the raw int value of the Core Video pixel format type; a null pixelFormat makes the
	 * enum switch throw NullPointerException before the default case is reached.
	 */
	public static int toCoreVideoFormat(PixelFormat pixelFormat) {
		switch (pixelFormat) {
		case BGRA:
			return CVPixelFormatType.kCVPixelFormatType_32BGRA.value();
		case UYVY422:
			return CVPixelFormatType.kCVPixelFormatType_422YpCbCr8.value();
		case YUYV422:
			return CVPixelFormatType.kCVPixelFormatType_422YpCbCr8_yuvs.value();
		case YUV420P:
			return CVPixelFormatType.kCVPixelFormatType_420YpCbCr8Planar.value();
		case V210:
			return CVPixelFormatType.kCVPixelFormatType_422YpCbCr10.value();
		case AYUV64LE:
			return CVPixelFormatType.kCVPixelFormatType_4444AYpCbCr16.value();
		default:
			throw new IllegalArgumentException("Unsupported Pixel Format " + pixelFormat);
		}
	}
	
	/**
	 * Reverses toCoreVideoFormat over the same six types, compared by int value, so the result of
	 * toCoreVideoFormat(V210) fed back here yields V210.
	 */
	public static PixelFormat fromCoreVideoFormat(int pixelFormat) {
		if (pixelFormat == CVPixelFormatType.kCVPixelFormatType_32BGRA.value()) {
			return PixelFormat.BGRA;
		}
		if (pixelFormat == CVPixelFormatType.kCVPixelFormatType_422YpCbCr8.value()) {
			return PixelFormat.UYVY422;
		}
		if (pixelFormat == CVPixelFormatType.kCVPixelFormatType_420YpCbCr8Planar.value()) {
			return PixelFormat.YUV420P;
		}
		if (pixelFormat == CVPixelFormatType.kCVPixelFormatType_422YpCbCr10.value()) {
			return PixelFormat.V210;
		}
		if (pixelFormat == CVPixelFormatType.kCVPixelFormatType_4444AYpCbCr16.value()) {
			return PixelFormat.AYUV64LE;
		}
		if (pixelFormat == CVPixelFormatType.kCVPixelFormatType_422YpCbCr8_yuvs.value()) {
			return PixelFormat.YUYV422;
		}
		throw new IllegalArgumentException("Unsupported Pixel Format " + pixelFormat);
	}

	/**
	 * ProRes profile information is not recovered, since all five ProRes types come back as
	 * Codec2.PRORES; a null codec makes the switch throw NullPointerException.
	 */
	public static Codec2 fromCoreMediaCodec(CMVideoCodecType codec) {
        switch (codec) {
            case kCMVideoCodecType_AppleProRes422Proxy:
            case kCMVideoCodecType_AppleProRes422:
            case kCMVideoCodecType_AppleProRes422HQ:
            case kCMVideoCodecType_AppleProRes422LT:
            case kCMVideoCodecType_AppleProRes4444:
                return Codec2.PRORES;
            case kCMVideoCodecType_H264:
                return Codec2.H264;
            case kCMVideoCodecType_MPEG2Video:
                return Codec2.MPEG2;
            case kCMVideoCodecType_MPEG4Video:
                return Codec2.MPEG4;
            case kCMVideoCodecType_JPEG:
                return Codec2.JPG;
            default:
                throw new IllegalArgumentException("Unsupported codec  " + codec);
        }
	}
}
