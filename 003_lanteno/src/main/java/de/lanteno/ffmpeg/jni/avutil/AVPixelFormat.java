/*
 * Mirrors the pixel format constants of libavutil's pixfmt.h as a Java enum. The int for each
 * constant comes from the native value() method, and fromValue maps such an int back to a
 * constant. Conversion to and from the application's PixelFormat works purely by name: a constant
 * named AV_PIX_FMT_X pairs with PixelFormat.X. The five YUVJ constants are kept out of that
 * pairing. isDeprecatedFullRange identifies them and toMPEGRange gives their non-J counterparts,
 * so a caller holding a YUVJ value must translate it before calling toPixelFormat.
 */
package de.lanteno.ffmpeg.jni.avutil;

import com.google.common.base.Preconditions;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.media.av.PixelFormat;

@PlatformTarget(header = "libavutil/pixfmt.h")
public enum AVPixelFormat implements IntEnum<AVPixelFormat> {

    /**
     * Constant names carry meaning here: fromPixelFormat and toPixelFormat pair each constant with
     * the PixelFormat whose name equals this one minus the AV_PIX_FMT_ prefix, so renaming a
     * constant breaks that pairing.
     */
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

    AV_PIX_FMT_VAAPI,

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
    AV_PIX_FMT_YA8,

    AV_PIX_FMT_Y400A,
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
    AV_PIX_FMT_GBRP,
    AV_PIX_FMT_GBR24P,
    AV_PIX_FMT_GBRP9BE,
    AV_PIX_FMT_GBRP9LE,
    AV_PIX_FMT_GBRP10BE,
    AV_PIX_FMT_GBRP10LE,
    AV_PIX_FMT_GBRP16BE,
    AV_PIX_FMT_GBRP16LE,
    AV_PIX_FMT_YUVA422P,
    AV_PIX_FMT_YUVA444P,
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

    AV_PIX_FMT_RGBA64BE,
    AV_PIX_FMT_RGBA64LE,
    AV_PIX_FMT_BGRA64BE,
    AV_PIX_FMT_BGRA64LE,

    AV_PIX_FMT_YVYU422,

    AV_PIX_FMT_YA16BE,
    AV_PIX_FMT_YA16LE,

    AV_PIX_FMT_GBRAP,
    AV_PIX_FMT_GBRAP16BE,
    AV_PIX_FMT_GBRAP16LE,

    AV_PIX_FMT_QSV,
    AV_PIX_FMT_MMAL,

    AV_PIX_FMT_D3D11VA_VLD,

    AV_PIX_FMT_CUDA,

    AV_PIX_FMT_0RGB,
    AV_PIX_FMT_RGB0,
    AV_PIX_FMT_0BGR,
    AV_PIX_FMT_BGR0,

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

    AV_PIX_FMT_YUV440P10LE,
    AV_PIX_FMT_YUV440P10BE,
    AV_PIX_FMT_YUV440P12LE,
    AV_PIX_FMT_YUV440P12BE,

    AV_PIX_FMT_AYUV64LE,
    AV_PIX_FMT_AYUV64BE,

    AV_PIX_FMT_VIDEOTOOLBOX,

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

    AV_PIX_FMT_GRAY9BE,
    AV_PIX_FMT_GRAY9LE,

    AV_PIX_FMT_GBRPF32BE,
    AV_PIX_FMT_GBRPF32LE,
    AV_PIX_FMT_GBRAPF32BE,
    AV_PIX_FMT_GBRAPF32LE,

    AV_PIX_FMT_DRM_PRIME,
    AV_PIX_FMT_OPENCL,

    AV_PIX_FMT_GRAY14BE,
    AV_PIX_FMT_GRAY14LE,
    AV_PIX_FMT_GRAYF32BE,
    AV_PIX_FMT_GRAYF32LE,

    AV_PIX_FMT_YUVA422P12BE,
    AV_PIX_FMT_YUVA422P12LE,
    AV_PIX_FMT_YUVA444P12BE,
    AV_PIX_FMT_YUVA444P12LE,

    AV_PIX_FMT_NV24,
    AV_PIX_FMT_NV42,

    AV_PIX_FMT_VULKAN,

    AV_PIX_FMT_Y210BE,
    AV_PIX_FMT_Y210LE,

    AV_PIX_FMT_X2RGB10LE,
    AV_PIX_FMT_X2RGB10BE,
    AV_PIX_FMT_X2BGR10LE,
    AV_PIX_FMT_X2BGR10BE,

    AV_PIX_FMT_P210BE,
    AV_PIX_FMT_P210LE,
    AV_PIX_FMT_P410BE,
    AV_PIX_FMT_P410LE,
    AV_PIX_FMT_P216BE,
    AV_PIX_FMT_P216LE,
    AV_PIX_FMT_P416BE,
    AV_PIX_FMT_P416LE,

    AV_PIX_FMT_VUYA,
    AV_PIX_FMT_RGBAF16BE,
    AV_PIX_FMT_RGBAF16LE,
    AV_PIX_FMT_VUYX,

    AV_PIX_FMT_P012LE,
    AV_PIX_FMT_P012BE,

    AV_PIX_FMT_Y212BE,
    AV_PIX_FMT_Y212LE,
    AV_PIX_FMT_XV30BE,
    AV_PIX_FMT_XV30LE,
    AV_PIX_FMT_XV36BE,
    AV_PIX_FMT_XV36LE,

    AV_PIX_FMT_RGBF32BE,
    AV_PIX_FMT_RGBF32LE,
    AV_PIX_FMT_RGBAF32BE,
    AV_PIX_FMT_RGBAF32LE,

    AV_PIX_FMT_P212BE,
    AV_PIX_FMT_P212LE,
    AV_PIX_FMT_P412BE,
    AV_PIX_FMT_P412LE,

    AV_PIX_FMT_GBRAP14BE,
    AV_PIX_FMT_GBRAP14LE,
    AV_PIX_FMT_D3D12,
    AV_PIX_FMT_NB;

    /**
     * The integer is produced by a native implementation, not computed in Java; fromValue is the
     * way back from such an integer to a constant.
     */
    @Override
    public native int value();

    /**
     * Delegates the search to JNI.enumFromValue, handing it every constant of this enum.
     */
    public static AVPixelFormat fromValue(int i) {
        return (AVPixelFormat) JNI.enumFromValue(i, AVPixelFormat.values());
    }

    /**
     * Scans every constant and compares names, so for PixelFormat.RGB24 the loop stops at
     * AV_PIX_FMT_RGB24. If no non-YUVJ constant has the matching name, an IllegalArgumentException
     * is thrown, so the result is never null.
     */
    public static AVPixelFormat fromPixelFormat(PixelFormat pixelFormat) {
        for (AVPixelFormat value : AVPixelFormat.values()) {
            // Skipping the YUVJ constants means this method never returns a value that
            // toPixelFormat would reject.
            if(value.isDeprecatedFullRange()) continue;
            // The prefix is prepended to the PixelFormat name here, which is the mirror image of
            // the substring taken in toPixelFormat.
            if(value.name().equals("AV_PIX_FMT_" + pixelFormat.name())) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unsupported pixel format " + pixelFormat);
    }

    /**
     * Inverse of fromPixelFormat: AV_PIX_FMT_NONE yields null, YUVJ constants throw, and any other
     * constant yields the PixelFormat of the same name minus the prefix; call toMPEGRange first to
     * make a YUVJ value convertible.
     */
    public PixelFormat toPixelFormat() {
        if(this == AVPixelFormat.AV_PIX_FMT_NONE) {
            return null;
        }
        if(isDeprecatedFullRange()) {
            throw new IllegalArgumentException("Cannot convert deprecated full range pixel format: " + this);
        }
        // The prefix is 11 characters long, so AV_PIX_FMT_RGB24 becomes "RGB24". Enum.valueOf
        // throws IllegalArgumentException when PixelFormat has no constant with that name.
        return PixelFormat.valueOf(this.name().substring("AV_PIX_FMT_".length()));
    }

    /**
     * True for exactly five constants (YUVJ420P, YUVJ422P, YUVJ444P, YUVJ440P and YUVJ411P); both
     * name-based conversions consult this to exclude them.
     */
    public boolean isDeprecatedFullRange() {
        return switch (this) {
            case AV_PIX_FMT_YUVJ420P, AV_PIX_FMT_YUVJ422P, AV_PIX_FMT_YUVJ444P, AV_PIX_FMT_YUVJ440P,
                    AV_PIX_FMT_YUVJ411P -> true;
            default -> false;
        };
    }

    /**
     * Maps each YUVJ constant to the constant with the J removed, for example AV_PIX_FMT_YUVJ420P
     * to AV_PIX_FMT_YUV420P, which toPixelFormat can then convert.
     */
    public AVPixelFormat toMPEGRange() {
        // Guava's checkState throws IllegalStateException before the switch is reached when this
        // is not one of the five YUVJ constants, for example on AV_PIX_FMT_YUV420P.
        Preconditions.checkState(isDeprecatedFullRange());
        return switch (this) {
            case AV_PIX_FMT_YUVJ420P -> AVPixelFormat.AV_PIX_FMT_YUV420P;
            case AV_PIX_FMT_YUVJ422P -> AVPixelFormat.AV_PIX_FMT_YUV422P;
            case AV_PIX_FMT_YUVJ444P -> AVPixelFormat.AV_PIX_FMT_YUV444P;
            case AV_PIX_FMT_YUVJ440P -> AVPixelFormat.AV_PIX_FMT_YUV440P;
            case AV_PIX_FMT_YUVJ411P -> AVPixelFormat.AV_PIX_FMT_YUV411P;
            default -> throw new IllegalArgumentException("Not a full range pixel format");
        };
    }
}
