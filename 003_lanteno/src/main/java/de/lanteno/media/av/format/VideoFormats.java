/*
 * Maps the program's video codecs and pixel formats to Core Media codec types and pixel format
 * IDs, and back. The forward codec mapping uses a profile only for ProRes, where it picks one of
 * five codec types. The reverse mapping folds all five into PRORES, so the profile does not
 * survive a round trip. The pixel format methods cover the same six formats in both directions and
 * throw IllegalArgumentException on unlisted values.
 */
package de.lanteno.media.av.format;

import de.lanteno.apple.frameworks.jni.coremedia.CMFormatDescription.CMVideoCodecType;
import de.lanteno.apple.frameworks.quartzcore.PixelFormatType;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.Named2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.prores.ProResProfile;

public class VideoFormats {

    /**
     * mapping from codec to core media video codec type
     */
    public static CMVideoCodecType toCodecType(VideoCodec codec, Named2 profile) {
        // Codecs are compared by identity, and the profile is looked at only in the ProRes branch.
        if (codec == Codec2.H264) {
            return CMVideoCodecType.kCMVideoCodecType_H264;
        }
        if (codec == Codec2.PRORES) {
            // A missing profile defaults to ProRes 422; a profile of another type, or a
            // ProResProfile other than the five below, reaches the throw.
            if(profile == null) {
                return CMVideoCodecType.kCMVideoCodecType_AppleProRes422;
            } else if(profile instanceof ProResProfile) {
                ProResProfile prores = (ProResProfile)profile;
                if(prores.equals(ProResProfile.PRORES_422)) {
                    return CMVideoCodecType.kCMVideoCodecType_AppleProRes422;
                } else  if(prores.equals(ProResProfile.PRORES_422_HQ)) {
                    return CMVideoCodecType.kCMVideoCodecType_AppleProRes422HQ;
                } else if(prores.equals(ProResProfile.PRORES_422_LT)) {
                    return CMVideoCodecType.kCMVideoCodecType_AppleProRes422LT;
                } else if(prores.equals(ProResProfile.PRORES_422_PROXY)) {
                    return CMVideoCodecType.kCMVideoCodecType_AppleProRes422Proxy;
                } else if(prores.equals(ProResProfile.PRORES_4444)) {
                    return CMVideoCodecType.kCMVideoCodecType_AppleProRes4444;
                }
            }
            throw new IllegalArgumentException("no ProRes Profile " + profile);
        }
        if (codec == Codec2.MPEG4) {
            return CMVideoCodecType.kCMVideoCodecType_MPEG4Video;
        }
        if (codec == Codec2.JPG) {
            return CMVideoCodecType.kCMVideoCodecType_JPEG;
        }
        if (codec == Codec2.MPEG2) {
            return CMVideoCodecType.kCMVideoCodecType_MPEG2Video;
        }
        // Callers receive null rather than an exception and must check for it before using the
        // result.
        if (codec == VideoCodec.UNCOMPRESSED) {
            // no Core Media codec type for this codec
            return null;
        }
        throw new IllegalArgumentException("Unsupported codec " + codec);

    }

    /**
     * Switching on the enum means a null pixel format throws NullPointerException before any case
     * is tried, while formats outside the six listed, such as YUV422P, throw
     * IllegalArgumentException.
     */
    public static int toPixelFormatId(PixelFormat pixelFormat) {
        switch (pixelFormat) {
            case BGRA:
                return PixelFormatType.BGRA;
            case UYVY422:
                return PixelFormatType.UYVY422;
            case YUYV422:
                return PixelFormatType.YUYV422;
            case YUV420P:
                return PixelFormatType.YUV420P;
            case V210:
                return PixelFormatType.V210;
            case AYUV64LE:
                return PixelFormatType.AYUV64LE;
            default:
                throw new IllegalArgumentException("Unsupported Pixel Format " + pixelFormat);
        }
    }

    /**
     * Checks the same six IDs that toPixelFormatId produces; any other ID throws.
     */
    public static PixelFormat toPixelFormat(int pixelFormatId) {
        if (pixelFormatId == PixelFormatType.BGRA) {
            return PixelFormat.BGRA;
        }
        if (pixelFormatId == PixelFormatType.UYVY422) {
            return PixelFormat.UYVY422;
        }
        if (pixelFormatId == PixelFormatType.YUV420P) {
            return PixelFormat.YUV420P;
        }
        if (pixelFormatId == PixelFormatType.V210) {
            return PixelFormat.V210;
        }
        if (pixelFormatId == PixelFormatType.AYUV64LE) {
            return PixelFormat.AYUV64LE;
        }
        if (pixelFormatId == PixelFormatType.YUYV422) {
            return PixelFormat.YUYV422;
        }

        throw new IllegalArgumentException("Unsupported Pixel Format " + pixelFormatId);
    }

    /**
     * Every ProRes variant, from Proxy to 4444, collapses to PRORES, so passing the result back to
     * toCodecType without a profile yields ProRes 422. No case returns UNCOMPRESSED, since
     * toCodecType gives it no codec type, and a null argument throws NullPointerException from the
     * switch.
     */
    public static Codec2 toCodec(CMVideoCodecType codecType) {
        switch (codecType) {
            case kCMVideoCodecType_H264:
                return Codec2.H264;
            case kCMVideoCodecType_MPEG4Video:
                return Codec2.MPEG4;
            case kCMVideoCodecType_AppleProRes422:
                return Codec2.PRORES;
            case kCMVideoCodecType_AppleProRes422HQ:
                return Codec2.PRORES;
            case kCMVideoCodecType_AppleProRes422LT:
                return Codec2.PRORES;
            case kCMVideoCodecType_AppleProRes422Proxy:
                return Codec2.PRORES;
            case kCMVideoCodecType_AppleProRes4444:
                return Codec2.PRORES;
            case kCMVideoCodecType_MPEG2Video:
                return Codec2.MPEG2;
            case kCMVideoCodecType_JPEG:
                return Codec2.JPG;
            default:
                throw new IllegalArgumentException("Unsupported codec  " + codecType);
        }
    }
}
