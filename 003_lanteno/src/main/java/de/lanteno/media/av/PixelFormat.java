/*
 * Describes each pixel layout by colour space, planar or packed storage, plane and component
 * counts, chroma subsampling shifts, bytes and bits per pixel, and byte order. The constructor
 * copies these values from the constant table. Callers size each plane of a frame from its luma
 * dimensions through getPlaneWidth and getPlaneHeight. getEffectiveBitsPerPixel turns the averaged
 * bit count back into bits per component sample. A zero in the bytes-per-pixel column marks the
 * size as unknown, and getBytesPerPixel rejects such entries.
 */
package de.lanteno.media.av;

import com.google.common.base.Preconditions;

import java.nio.ByteOrder;

public enum PixelFormat {
    /**
     * Arguments follow the constructor order: colour space, planar flag, plane count, component
     * count, horizontal chroma shift, vertical chroma shift, bytes per pixel, bits per pixel, byte
     * order.
     */
    YUV420P(ColorSpace.YCbCr, true, 3, 3, 1, 1, 1, 12, ByteOrder.nativeOrder()),
    YUYV422(ColorSpace.YCbCr, false, 0, 3, 1, 0, 2, 16, ByteOrder.nativeOrder()),
    RGB24(ColorSpace.RGB, false, 0, 3, 0, 0, 3, 24, ByteOrder.nativeOrder()),
    BGR24(ColorSpace.RGB, false, 0, 3, 0, 0, 3, 24, ByteOrder.nativeOrder()),
    YUV422P(ColorSpace.YCbCr, true, 3, 3, 1, 0, 1, 16, ByteOrder.nativeOrder()),
    YUV444P(ColorSpace.YCbCr, true, 3, 3, 0, 0, 1, 24, ByteOrder.nativeOrder()),
    YUV410P(ColorSpace.YCbCr, true, 3, 3, 2, 2, 1, 9, ByteOrder.nativeOrder()),
    YUV411P(ColorSpace.YCbCr, true, 3, 3, 2, 0, 1, 12, ByteOrder.nativeOrder()),
    GRAY8(ColorSpace.Gray, false, 0, 1, 0, 0, 0, 8, ByteOrder.nativeOrder()),
    UYVY422(ColorSpace.YCbCr, false, 0, 3, 0, 0, 0, 16, ByteOrder.nativeOrder()),
    UYYVYY411(ColorSpace.YCbCr, false, 0, 0, 0, 0, 0, 12, ByteOrder.nativeOrder()),
    BGR8(ColorSpace.RGB, false, 0, 3, 0, 0, 0, 8, ByteOrder.nativeOrder()),
    BGR4(ColorSpace.RGB, false, 0, 3, 0, 0, 0, 4, ByteOrder.nativeOrder()),
    BGR4_BYTE(ColorSpace.RGB, false, 0, 3, 0, 0, 0, 8, ByteOrder.nativeOrder()),
    RGB8(ColorSpace.RGB, false, 0, 3, 0, 0, 0, 8, ByteOrder.nativeOrder()),
    RGB4(ColorSpace.RGB, false, 0, 3, 0, 0, 0, 4, ByteOrder.nativeOrder()),
    RGB4_BYTE(ColorSpace.RGB, false, 0, 3, 0, 0, 0, 8, ByteOrder.nativeOrder()),
    NV12(ColorSpace.YCbCr, true, 2, 3, 1, 1, 0, 12, ByteOrder.nativeOrder()),
    NV21(ColorSpace.YCbCr, true, 2, 3, 1, 1, 0, 12, ByteOrder.nativeOrder()),
    ARGB(ColorSpace.RGB, false, 0, 4, 0, 0, 4, 32, ByteOrder.nativeOrder()),
    RGBA(ColorSpace.RGB, false, 0, 4, 0, 0, 4, 32, ByteOrder.nativeOrder()),
    ABGR(ColorSpace.RGB, false, 0, 4, 0, 0, 4, 32, ByteOrder.nativeOrder()),
    BGRA(ColorSpace.RGB, false, 0, 4, 0, 0, 4, 32, ByteOrder.nativeOrder()),
    RGB0(ColorSpace.RGB, false, 0, 4, 0, 0, 4, 32, ByteOrder.nativeOrder()),
    YUV440P(ColorSpace.YCbCr, true, 3, 3, 0, 1, 0, 16, ByteOrder.nativeOrder()),
    YUVA420P(ColorSpace.YCbCr, true, 4, 4, 1, 1, 1, 20, ByteOrder.nativeOrder()),
    RGB48BE(ColorSpace.RGB, false, 0, 3, 0, 0, 6, 48, ByteOrder.BIG_ENDIAN),
    RGB48LE(ColorSpace.RGB, false, 0, 3, 0, 0, 6, 48, ByteOrder.LITTLE_ENDIAN),
    RGB565BE(ColorSpace.RGB, false, 0, 3, 0, 0, 0, 16, ByteOrder.BIG_ENDIAN),
    RGB565LE(ColorSpace.RGB, false, 0, 3, 0, 0, 0, 16, ByteOrder.LITTLE_ENDIAN),
    RGB555BE(ColorSpace.RGB, false, 0, 3, 0, 0, 0, 16, ByteOrder.BIG_ENDIAN),
    RGB555LE(ColorSpace.RGB, false, 0, 3, 0, 0, 0, 16, ByteOrder.LITTLE_ENDIAN),
    BGR565BE(ColorSpace.RGB, false, 0, 3, 0, 0, 0, 16, ByteOrder.BIG_ENDIAN),
    BGR565LE(ColorSpace.RGB, false, 0, 3, 0, 0, 0, 16, ByteOrder.LITTLE_ENDIAN),
    BGR555BE(ColorSpace.RGB, false, 0, 3, 0, 0, 0, 16, ByteOrder.BIG_ENDIAN),
    BGR555LE(ColorSpace.RGB, false, 0, 3, 0, 0, 0, 16, ByteOrder.LITTLE_ENDIAN),
    YUV420P16LE(ColorSpace.YCbCr, true, 3, 3, 1, 1, 2, 24, ByteOrder.LITTLE_ENDIAN),
    YUV420P16BE(ColorSpace.YCbCr, true, 3, 3, 1, 1, 2, 24, ByteOrder.BIG_ENDIAN),
    YUV422P16LE(ColorSpace.YCbCr, true, 3, 3, 1, 0, 2, 32, ByteOrder.LITTLE_ENDIAN),
    YUV422P16BE(ColorSpace.YCbCr, true, 3, 3, 1, 0, 2, 32, ByteOrder.BIG_ENDIAN),
    YUV444P12LE(ColorSpace.YCbCr, true, 3, 3, 0, 0, 2, 36, ByteOrder.LITTLE_ENDIAN),
    YUV444P12BE(ColorSpace.YCbCr, true, 3, 3, 0, 0, 2, 36, ByteOrder.BIG_ENDIAN),
    YUV444P16LE(ColorSpace.YCbCr, true, 3, 3, 0, 0, 2, 48, ByteOrder.LITTLE_ENDIAN),
    YUV444P16BE(ColorSpace.YCbCr, true, 3, 3, 0, 0, 2, 48, ByteOrder.BIG_ENDIAN),
    RGB444BE(ColorSpace.RGB, false, 0, 3, 0, 0, 0, 16, ByteOrder.BIG_ENDIAN),
    RGB444LE(ColorSpace.RGB, false, 0, 3, 0, 0, 0, 16, ByteOrder.LITTLE_ENDIAN),
    BGR444BE(ColorSpace.RGB, false, 0, 3, 0, 0, 0, 16, ByteOrder.BIG_ENDIAN),
    BGR444LE(ColorSpace.RGB, false, 0, 3, 0, 0, 0, 16, ByteOrder.LITTLE_ENDIAN),
    BGR48BE(ColorSpace.RGB, false, 0, 3, 0, 0, 0, 48, ByteOrder.BIG_ENDIAN),
    BGR48LE(ColorSpace.RGB, false, 0, 3, 0, 0, 0, 48, ByteOrder.LITTLE_ENDIAN),
    YUV420P9BE(ColorSpace.YCbCr, true, 3, 3, 1, 1, 2, 14, ByteOrder.BIG_ENDIAN),
    YUV420P9LE(ColorSpace.YCbCr, true, 3, 3, 1, 1, 2, 14, ByteOrder.LITTLE_ENDIAN),
    YUV420P10BE(ColorSpace.YCbCr, true, 3, 3, 1, 1, 2, 15, ByteOrder.BIG_ENDIAN),
    YUV420P10LE(ColorSpace.YCbCr, true, 3, 3, 1, 1, 2, 15, ByteOrder.LITTLE_ENDIAN),
    YUV422P10BE(ColorSpace.YCbCr, true, 3, 3, 1, 0, 2, 20, ByteOrder.BIG_ENDIAN),
    YUV422P12LE(ColorSpace.YCbCr, true, 3, 3, 1, 0, 2, 24, ByteOrder.LITTLE_ENDIAN),
    YUV422P12BE(ColorSpace.YCbCr, true, 3, 3, 1, 0, 2, 24, ByteOrder.BIG_ENDIAN),
    YUV422P10LE(ColorSpace.YCbCr, true, 3, 3, 1, 0, 2, 20, ByteOrder.LITTLE_ENDIAN),
    YUV444P9BE(ColorSpace.YCbCr, true, 3, 3, 0, 0, 2, 27, ByteOrder.BIG_ENDIAN),
    YUV444P9LE(ColorSpace.YCbCr, true, 3, 3, 0, 0, 2, 27, ByteOrder.LITTLE_ENDIAN),
    YUV444P10BE(ColorSpace.YCbCr, true, 3, 3, 0, 0, 2, 30, ByteOrder.BIG_ENDIAN),
    YUV444P10LE(ColorSpace.YCbCr, true, 3, 3, 0, 0, 2, 30, ByteOrder.LITTLE_ENDIAN),
    YUV422P9BE(ColorSpace.YCbCr, true, 3, 3, 1, 0, 2, 18, ByteOrder.BIG_ENDIAN),
    YUV422P9LE(ColorSpace.YCbCr, true, 3, 3, 1, 0, 2, 18, ByteOrder.LITTLE_ENDIAN),
    YUVA444P10BE(ColorSpace.YCbCr, true, 4, 4, 0, 0, 2, 40, ByteOrder.BIG_ENDIAN),
    YUVA444P10LE(ColorSpace.YCbCr, true, 4, 4, 0, 0, 2, 40, ByteOrder.LITTLE_ENDIAN),
    YUVA444P12BE(ColorSpace.YCbCr, true, 4, 4, 0, 0, 2, 48, ByteOrder.BIG_ENDIAN),
    YUVA444P12LE(ColorSpace.YCbCr, true, 4, 4, 0, 0, 2, 48, ByteOrder.LITTLE_ENDIAN),
    ARGB64BE(ColorSpace.RGB, false, 0, 4, 0, 0, 0, 64, ByteOrder.BIG_ENDIAN),
    RGBA64BE(ColorSpace.RGB, false, 0, 4, 0, 0, 0, 64, ByteOrder.BIG_ENDIAN),
    RGBA64LE(ColorSpace.RGB, false, 0, 4, 0, 0, 0, 64, ByteOrder.LITTLE_ENDIAN),
    BGRA64BE(ColorSpace.RGB, false, 0, 4, 0, 0, 0, 64, ByteOrder.BIG_ENDIAN),
    BGRA64LE(ColorSpace.RGB, false, 0, 4, 0, 0, 0, 64, ByteOrder.LITTLE_ENDIAN),
    GBR24P(ColorSpace.RGB, true, 3, 3, 0, 0, 0, 64, ByteOrder.nativeOrder()),
    GBRP10LE(ColorSpace.RGB, true, 3, 3, 0, 0, 4, 30, ByteOrder.LITTLE_ENDIAN),
    V210(ColorSpace.YCbCr, false, 0, 3, 0, 0, 0, 20, ByteOrder.LITTLE_ENDIAN),
    YUVA444P16LE(ColorSpace.YCbCr, true, 4, 4, 0, 0, 2, 64, ByteOrder.LITTLE_ENDIAN),
    AYUV64LE(ColorSpace.YCbCr, false, 0, 4, 0, 0, 0, 64, ByteOrder.LITTLE_ENDIAN),
    AYUV64BE(ColorSpace.YCbCr, false, 0, 4, 0, 0, 0, 64, ByteOrder.BIG_ENDIAN),
    P010LE(ColorSpace.YCbCr, true, 2, 3, 1, 1, 2, 15, ByteOrder.LITTLE_ENDIAN),
    P010BE(ColorSpace.YCbCr, true, 2, 3, 1, 1, 2, 15, ByteOrder.BIG_ENDIAN),
    GBRP12BE(ColorSpace.RGB, true, 3, 3, 0, 0, 2, 36, ByteOrder.BIG_ENDIAN),
    GBRP12LE(ColorSpace.RGB, true, 3, 3, 0, 0, 2, 36, ByteOrder.LITTLE_ENDIAN),
    GBRAP12BE(ColorSpace.RGB, true, 4, 4, 0, 0, 2, 48, ByteOrder.BIG_ENDIAN),
    GBRAP12LE(ColorSpace.RGB, true, 4, 4, 0, 0, 2, 48, ByteOrder.LITTLE_ENDIAN),
    GBRAP10BE(ColorSpace.RGB, true, 4, 4, 0, 0, 2, 48, ByteOrder.BIG_ENDIAN),
    GBRAP10LE(ColorSpace.RGB, true, 4, 4, 0, 0, 2, 48, ByteOrder.LITTLE_ENDIAN),
    XYZ12LE(ColorSpace.XYZ, false, 0, 3, 0, 0, 6, 36, ByteOrder.LITTLE_ENDIAN),
    ;

    public enum ColorSpace {
        YCbCr, RGB, Gray, XYZ;
    }

    private final ColorSpace colorSpace;
    private final boolean planar;
    /**
     * Zero for every packed entry; planar entries list 2, 3 or 4 separate planes.
     */
    private final int planeCount;
    private final int componentCount;
    private final int bytesPerPixel;
    /**
     * Bits are averaged over the frame: YUV420P stores one 8-bit luma sample per pixel plus two
     * 8-bit chroma samples per 2×2 block, giving 8 + 2·8/4 = 12.
     */
    private final int bitsPerPixel;
    private final ByteOrder byteOrder;

    /**
     * Each shift is the log2 of the subsampling factor: 1 halves the chroma width or height, and 0
     * keeps full resolution.
     */
    public int chromaShiftX;
    public int chromaShiftY;

    PixelFormat(ColorSpace colorSpace, boolean planar, int planeCount, int componentCount,
                int chromaShiftX, int chromaShiftY, int bytesPerPixel, int bitsPerPixel,
                ByteOrder byteOrder) {
        this.colorSpace = colorSpace;
        this.planar = planar;
        this.componentCount = componentCount;
        this.planeCount = planeCount;
        this.chromaShiftX = chromaShiftX;
        this.chromaShiftY = chromaShiftY;
        this.bytesPerPixel = bytesPerPixel;
        this.bitsPerPixel = bitsPerPixel;
        this.byteOrder = byteOrder;
    }

    public ColorSpace getColorSpace() {
        return colorSpace;
    }

    public boolean isPlanar() {
        return planar;
    }

    public int getPlaneCount() {
        return planeCount;
    }

    /**
     * Plane 0 keeps the full luma width, and every other plane is divided by 2^chromaShiftX,
     * rounding up; width 1919 with shift 1 gives (1919+1)>>1 = 960.
     */
    public int getPlaneWidth(int plane, int width) {
        // The second clause alone accepts planes 0 through 3 for any format, planar or not. Any
        // other number throws IllegalArgumentException naming the plane and format.
        Preconditions.checkArgument(!isPlanar() && plane == 0
                || 0 <= plane && plane <= 3, "Invalid plane %s for %s", plane, this);
        return plane == 0 ? width : (width + (1 << chromaShiftX) - 1) >> chromaShiftX;
    }

    /**
     * Applies the same rounding-up rule vertically; YUV420P at height 1081 gets (1081+1)>>1 = 541
     * chroma rows.
     */
    public int getPlaneHeight(int plane, int height) {
        Preconditions.checkArgument(!isPlanar() && plane == 0
                || 0 <= plane && plane <= 3, "Invalid plane %s for %s", plane, this);
        return plane == 0 ? height : (height + (1 << chromaShiftY) - 1) >> chromaShiftY;
    }

    public int getBytesPerPixel() {
        // Entries whose table value is 0, such as V210 or the 565 and 555 layouts, throw
        // IllegalArgumentException here instead of returning 0.
        Preconditions.checkArgument(bytesPerPixel != 0, "numBytePerPixel unknown for %s", this);
        return bytesPerPixel;
    }

    public int getBitsPerPixel() {
        return bitsPerPixel;
    }

    public int getComponentCount() {
        return componentCount;
    }

    /**
     * Splits bitsPerPixel between the luma sample and the chroma components of each subsampled
     * block: bits·dvh·dvw / ((components−1) + dvh·dvw). YUV420P gives 12·4/(2+4) = 8, YUV420P10LE
     * gives 15·4/6 = 10, RGB24 gives 24/3 = 8 and GRAY8 gives 8/1 = 8.
     */
    public int getEffectiveBitsPerPixel() {
        // The formula would give 20·4/7 = 11 for YUVA420P and 16/3 = 5 for UYVY422, so these two
        // return 8 directly.
        if (this == YUVA420P || this == UYVY422)
            return 8;
        else {
            int dvh = 1 << chromaShiftY;
            int dvw = 1 << chromaShiftX;
            return (bitsPerPixel * dvh * dvw) / (componentCount - 1 + dvh * dvw);
        }
    }

    public ByteOrder getByteOrder() {
        return byteOrder;
    }
}
