/*
 * Maps a PixelFormat, plane by plane, to the OpenGL parameters needed to upload it: internal
 * format, pixel format and type, a shader define naming the layout family, an optional swizzle,
 * bytes per texel, byte swapping and IOSurface compatibility. forPlane chooses them in a switch
 * whose cases fall through to share settings. Packed and biplanar formats return from inside the
 * switch, while planar formats break out to a shared tail that describes one single-channel
 * texture.
 */
package de.lanteno.media.player.glconvert;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.opengl.GLInternalFormat;
import de.lanteno.media.av.opengl.GLPixelFormat;
import de.lanteno.media.av.opengl.GLPixelType;
import de.lanteno.process.Platform;

import java.nio.ByteOrder;

class GlFormat
{
    final GLInternalFormat glInternalFormat;
    final GLPixelFormat           glFormat;
    final GLPixelType             glType;
    /**
     * Bytes per texel of the plane; uploads divide the line size by it, e.g. 8 for four 16-bit
     * channels, 4 for four bytes, 1 for an 8-bit single-channel plane.
     */
    final int                sampleDivisor;
    final boolean                 swapBytes;
    /**
     * Whether the converter may bind the plane straight from an IOSurface; the 16-bit RGBA, packed
     * RGB and non-Mac UYVY entries set it false.
     */
    final boolean           ioSurfaceCompatible;
    final String                 formatDefine;
    /**
     * Emitted as FMT_SWIZZLE only when non-null; every entry that builds a single- or two-channel
     * texture leaves it null.
     */
    final String                      swizzle;

    private GlFormat(GLInternalFormat glInternalFormat, GLPixelFormat  glFormat,
                     GLPixelType             glType,
                     String                 formatDefine,
                     String                      swizzle,
                     int                sampleDivisor,
                     boolean                 swapBytes,
                     boolean           ioSurfaceCompatible)
    {
        this.glInternalFormat = glInternalFormat;
        this.glFormat = glFormat;
        this.glType = glType;
        this.formatDefine = formatDefine;
        this.swizzle = swizzle;
        this.sampleDivisor = sampleDivisor;
        this.swapBytes = swapBytes;
        this.ioSurfaceCompatible = ioSurfaceCompatible;
    }

    public static GlFormat forFormat(PixelFormat pixelFormat)
    {
        return forPlane(pixelFormat, 0);
    }

    /**
     * The plane index changes the result only for NV12 and P010LE, where plane 0 is single-channel
     * luma and any other index is the two-channel interleaved chroma plane.
     */
    public static GlFormat forPlane(PixelFormat pixelFormat, int planeIndex)
    {
        // Index 0 passes even when the format reports zero planes; any other index must be below
        // the plane count.
        Preconditions.checkArgument(planeIndex == 0 || planeIndex < pixelFormat.getPlaneCount());

        String defineString = null;
        String swizzle = null;
        // True when the format's byte order differs from the host's, e.g. a big-endian 16-bit
        // format on a little-endian machine.
        boolean swapBytes = pixelFormat.getByteOrder() != ByteOrder.nativeOrder();
        int sampleDivisor = 0;

        switch (pixelFormat) {
            // Falls through: the swizzle set here survives the null check below, so only RGBA64BE
            // itself gets xyzw.
            case ARGB64BE:
                swizzle = "yzwx";
            case RGBA64BE:
                if (swizzle == null) swizzle = "xyzw";
                return new GlFormat(GLInternalFormat.GL_RGBA16, GLPixelFormat.GL_RGBA,
                        GLPixelType.GL_UNSIGNED_SHORT, "FMT_RGBA", swizzle, 8,
                        swapBytes, false);
            // Chain of fall-throughs: ARGB sets yxwz, RGBA and RGB0 take zyxw if still unset, BGRA
            // keeps any earlier value or takes xyzw, and all four share one BGRA upload
            // description.
            case ARGB:
                swizzle = "yxwz";
            case RGBA:
            case RGB0:
                if (swizzle == null) swizzle = "zyxw";
            case BGRA:
                if (swizzle == null) swizzle = "xyzw";
                return new GlFormat(GLInternalFormat.GL_RGBA8, GLPixelFormat.GL_BGRA,
                        GLPixelType.GL_UNSIGNED_INT_8_8_8_8_REV, "FMT_RGBA",
                        swizzle, 4, swapBytes, true);
            case RGB24:
            case BGR24:
                return new GlFormat(GLInternalFormat.GL_RGB8,
                        pixelFormat == PixelFormat.RGB24 ? GLPixelFormat.GL_RGB : GLPixelFormat.GL_BGR,
                        GLPixelType.GL_UNSIGNED_BYTE,
                        "FMT_RGB", "xyz", 3, swapBytes,
                        false);
            case NV12:
                return planeIndex == 0 ?
                        new GlFormat(
                                GLInternalFormat.GL_R8, GLPixelFormat.GL_RED,
                                GLPixelType.GL_UNSIGNED_BYTE,
                                "FMT_YUV_BIPLANAR", null, 1,
                                swapBytes, true)
                        :
                        new GlFormat(
                                GLInternalFormat.GL_RG8, GLPixelFormat.GL_RG,
                                GLPixelType.GL_UNSIGNED_BYTE,
                                "FMT_YUV_BIPLANAR", null, 2,
                                swapBytes, true);
            case P010LE:
                return planeIndex == 0 ?
                        new GlFormat(GLInternalFormat.GL_R16, GLPixelFormat.GL_RED,
                                GLPixelType.GL_UNSIGNED_SHORT,
                                "FMT_YUV_BIPLANAR", null, 2,
                                swapBytes, true)
                        :
                        new GlFormat(GLInternalFormat.GL_RG16, GLPixelFormat.GL_RG,
                                GLPixelType.GL_UNSIGNED_SHORT,
                                "FMT_YUV_BIPLANAR", null, 4,
                                swapBytes, true);
            case UYVY422:
                // On Mac the packed 4:2:2 data uses the Apple 422 format at 2 bytes per pixel;
                // elsewhere it is read as 4-byte BGRA texels, and the converter halves the upload
                // width to match.
                return Platform.isMac() ?
                        new GlFormat(GLInternalFormat.GL_RGB8, GLPixelFormat.GL_RGB_422_APPLE,
                                GLPixelType.GL_UNSIGNED_SHORT_8_8_APPLE,
                                "FMT_UYVY_APPLE", null, 2,
                                swapBytes, true)
                        :
                        new GlFormat(GLInternalFormat.GL_RGBA8, GLPixelFormat.GL_BGRA,
                                GLPixelType.GL_UNSIGNED_INT_8_8_8_8_REV,
                                "FMT_UYVY", null, 4,
                                swapBytes, false);
            case YUV411P:
            case YUV420P:
            case YUV422P:
            case YUV444P:
                // 8-bit planar formats take a divisor of 1 and fall through to share the define;
                // the higher-depth formats leave it at 0, so the tail sets 2.
                sampleDivisor = 1;
            case YUV420P10LE:
            case YUV422P10LE:
            case YUV422P12LE:
            case YUV444P10LE:
            case YUV422P16LE:
            case YUV444P12LE:
                defineString = "FMT_YUV_PLANAR";
            case YUVA444P10LE:
                if (defineString == null) defineString = "FMT_YUV_PLANAR";
                break;
            case GBRP12LE:
            case GBRP10LE:
                break;
            default:
                throw new IllegalArgumentException("Unsupported pixel format: " + pixelFormat);
        }

        // planar formats: one single-channel texture per plane
        if (sampleDivisor == 0) sampleDivisor = 2;
        if (defineString == null) defineString = "FMT_GBR_PLANAR";
        // A bit depth of 10 or more selects GL_R16 with unsigned shorts, matching the divisor of
        // 2; 8 bits selects GL_R8 with bytes.
        boolean grey10or12LE = pixelFormat.getBitDepth() >= 10;
        GLInternalFormat internalFormat = grey10or12LE
                ? GLInternalFormat.GL_R16
                : GLInternalFormat.GL_R8;
        GLPixelType type = grey10or12LE
                ? GLPixelType.GL_UNSIGNED_SHORT
                : GLPixelType.GL_UNSIGNED_BYTE;
        return new GlFormat(internalFormat, GLPixelFormat.GL_RED, type,
                defineString, null, sampleDivisor, swapBytes,
                true);
    }
}
