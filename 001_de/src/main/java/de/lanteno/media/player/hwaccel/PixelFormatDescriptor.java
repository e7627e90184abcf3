/*
 * Maps a player pixel format, and a plane index for multi-plane formats, to the OpenGL parameters
 * for uploading that plane as a texture and to the shader settings that describe the format.
 * forFormat uses plane 0 and feeds the #defines and swizzle in GlFrameConverter.buildProgram,
 * while forPlane is called per plane in uploadPlanes for internal format, data type, bytes per
 * pixel, byte swapping and IOSurface eligibility. Packed and bi-planar formats return straight
 * from the switch; planar YUV and GBR formats fall through to a shared tail that picks 8- or
 * 16-bit single-channel textures.
 */
package de.lanteno.media.player.hwaccel;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.opengl.InternalFormat;
import de.lanteno.media.av.opengl.PixelType;
import de.lanteno.process.Platform;

import java.nio.ByteOrder;

class PixelFormatDescriptor {
    final InternalFormat internalFormat;

    final de.lanteno.media.av.opengl.PixelFormat format;

    final PixelType dataType;

    final int bytesPerPixel;

    /**
     * True when the format's byte order differs from the platform's native order; the upload then
     * turns on GL_UNPACK_SWAP_BYTES.
     */
    final boolean swapBytes;

    /**
     * When false, planes are copied from buffer memory even if the frame carries an IOSurface.
     */
    final boolean ioSurfaceCompatible;

    final String defineName;

    /**
     * Component order written into FMT_SWIZZLE; null means no swizzle define is emitted.
     */
    final String swizzle;

    private PixelFormatDescriptor(InternalFormat internalFormat, de.lanteno.media.av.opengl.PixelFormat format, PixelType dataType, String defineName, String swizzle, int bytesPerPixel, boolean swapBytes, boolean ioSurfaceCompatible) {
        this.internalFormat = internalFormat;
        this.format = format;
        this.dataType = dataType;
        this.defineName = defineName;
        this.swizzle = swizzle;
        this.bytesPerPixel = bytesPerPixel;
        this.swapBytes = swapBytes;
        this.ioSurfaceCompatible = ioSurfaceCompatible;
    }

    public static PixelFormatDescriptor forFormat(PixelFormat pixelFormat) {
        return forPlane(pixelFormat, 0);
    }

    public static PixelFormatDescriptor forPlane(PixelFormat pixelFormat, int plane) {
        // Plane 0 is accepted even when getPlaneCount returns 0, as for packed formats that
        // callers treat as one plane.
        Preconditions.checkArgument(plane==0 || plane<pixelFormat.getPlaneCount());
        String defineName = null;
        String swizzle = null;
        int bytesPerPixel = 0;
        boolean swapBytes = !(pixelFormat.getByteOrder()==ByteOrder.nativeOrder());
        switch(pixelFormat) {
            case YUV411P:
            case YUV420P:
            case YUV422P:
            case YUV444P:
                // Eight-bit planar YUV falls through to share the planar define; deeper variants
                // keep bytesPerPixel 0 and get 2 in the tail.
                bytesPerPixel = 1;
            case YUV420P10LE:
            case YUV422P10LE:
            case YUV422P12LE:
            case YUV444P10LE:
            case YUV444P12LE:
            case YUVA444P10LE:
                defineName = "FMT_YUV_PLANAR";
                break;
            // GBR planar formats leave defineName null, so the tail names them FMT_GBR_PLANAR with
            // 2 bytes per pixel.
            case GBRP12LE:
            case GBRP10LE:
                break;
            case NV12:
                // Plane 0 has one byte per sample; plane 1 holds two interleaved chroma bytes per
                // texel, hence RG8 and 2 bytes.
                if(plane==0) {
                    return new PixelFormatDescriptor(InternalFormat.GL_R8, de.lanteno.media.av.opengl.PixelFormat.GL_RED, PixelType.GL_UNSIGNED_BYTE, "FMT_YUV_BIPLANAR", null, 1, swapBytes, true);
                }
                else {
                    return new PixelFormatDescriptor(InternalFormat.GL_RG8, de.lanteno.media.av.opengl.PixelFormat.GL_RG, PixelType.GL_UNSIGNED_BYTE, "FMT_YUV_BIPLANAR", null, 2, swapBytes, true);
                }
            // Same layout as NV12 with 16-bit samples, so each plane's bytes per pixel double.
            case P010LE:
                if(plane==0) {
                    return new PixelFormatDescriptor(InternalFormat.GL_R16, de.lanteno.media.av.opengl.PixelFormat.GL_RED, PixelType.GL_UNSIGNED_SHORT, "FMT_YUV_BIPLANAR", null, 2, swapBytes, true);
                }
                else {
                    return new PixelFormatDescriptor(InternalFormat.GL_RG16, de.lanteno.media.av.opengl.PixelFormat.GL_RG, PixelType.GL_UNSIGNED_SHORT, "FMT_YUV_BIPLANAR", null, 4, swapBytes, true);
                }
            case UYVY422:
                // With Apple YUV support the packed 4:2:2 data uses the Apple 422 format;
                // otherwise it is uploaded as BGRA with two pixels per texel and cannot come from
                // an IOSurface.
                if(Platform.isAppleYuvSupported()) {
                    return new PixelFormatDescriptor(InternalFormat.GL_RGB8, de.lanteno.media.av.opengl.PixelFormat.GL_RGB_422_APPLE, PixelType.GL_UNSIGNED_SHORT_8_8_APPLE, "FMT_UYVY_APPLE", null, 3, swapBytes, true);
                }
                else {
                    return new PixelFormatDescriptor(InternalFormat.GL_RGBA8, de.lanteno.media.av.opengl.PixelFormat.GL_BGRA, PixelType.GL_UNSIGNED_INT_8_8_8_8_REV, "FMT_UYVY", null, 4, swapBytes, false);
                }
            // Fall-through keeps the first swizzle set: ARGB gives yxwz, RGBA and RGB0 give zyxw,
            // BGRA gives xyzw; all upload as BGRA with 8_8_8_8_REV.
            case ARGB:
                swizzle = "yxwz";
            case RGBA:
            case RGB0:
                swizzle = swizzle==null?"zyxw":swizzle;
            case BGRA:
                swizzle = swizzle==null?"xyzw":swizzle;
                return new PixelFormatDescriptor(InternalFormat.GL_RGBA8, de.lanteno.media.av.opengl.PixelFormat.GL_BGRA, PixelType.GL_UNSIGNED_INT_8_8_8_8_REV, "FMT_RGBA", swizzle, 4, swapBytes, true);
            case RGB24:
            case BGR24:
                // RGB24 and BGR24 differ only in GL component order; neither is
                // IOSurface-compatible, so both are always copied.
                return new PixelFormatDescriptor(InternalFormat.GL_RGB8, pixelFormat==PixelFormat.RGB24?de.lanteno.media.av.opengl.PixelFormat.GL_RGB:de.lanteno.media.av.opengl.PixelFormat.GL_BGR, PixelType.GL_UNSIGNED_BYTE, "FMT_RGB", "xyz", 3, swapBytes, false);
            // Sixteen bits per channel, 8 bytes per pixel; ARGB64BE sets its swizzle and falls
            // through, RGBA64BE gets xyzw.
            case ARGB64BE:
                swizzle = "yzwx";
            case RGBA64BE:
                swizzle = swizzle==null?"xyzw":swizzle;
                return new PixelFormatDescriptor(InternalFormat.GL_RGBA16, de.lanteno.media.av.opengl.PixelFormat.GL_RGBA, PixelType.GL_UNSIGNED_SHORT, "FMT_RGBA", swizzle, 8, swapBytes, false);
            default:
                throw new IllegalArgumentException("Unsupported pixel format: "+pixelFormat);
        }
        // planar formats: one single-channel texture per plane
        if(bytesPerPixel==0) {
            bytesPerPixel = 2;
        }
        if(defineName==null) {
            defineName = "FMT_GBR_PLANAR";
        }
        // An average depth of 10 or more selects 16-bit single-channel textures, otherwise 8-bit;
        // the plane index plays no part here, so all planes get the same shape.
        boolean highDepth = pixelFormat.getAverageBitsPerPixel()>=10;
        InternalFormat internalFormat = highDepth?InternalFormat.GL_R16:InternalFormat.GL_R8;
        PixelType dataType = highDepth?PixelType.GL_UNSIGNED_SHORT:PixelType.GL_UNSIGNED_BYTE;
        return new PixelFormatDescriptor(internalFormat, de.lanteno.media.av.opengl.PixelFormat.GL_RED, dataType, defineName, null, bytesPerPixel, swapBytes, true);
    }
}
