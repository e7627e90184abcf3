package de.lanteno.red;

import com.google.common.base.Preconditions;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.PixelFormat;

/**
 * Pixel Type specifier for the decoded output buffer.
 */
public enum VideoPixelType implements IntEnum<VideoPixelType>
{
    /**
     * Values are native codes passed as-is to the decoder.
     */
    PixelType_16Bit_RGB_Planar(1380070992),
    PixelType_16Bit_RGB_Interleaved(1380070985),
    PixelType_8Bit_BGRA_Interleaved(1112686904),
    PixelType_10Bit_DPX_MethodB(1146105922),
    PixelType_12Bit_BGR_Interleaved(1112682802),
    PixelType_8Bit_BGR_Interleaved(1111970360),
    PixelType_HalfFloat_RGB_Interleaved(1380075590),
    PixelType_HalfFloat_RGB_ACES_Int(1380075585);

    private static final int ALIGNMENT = 16;

    private final int value;


    VideoPixelType(int value)
    {
        this.value = value;
    }


    @Override
    public int value()
    {
        return value;
    }


    /**
     * Calculate the size of one row for this pixel type.
     *
     * @param pixelWidth the width of an image
     * @return the size of one row in bytes
     */
    public long bytesPerRow(final long pixelWidth)
    {
        // Only five types have a row size. DPX and both half-float types throw
        // UnsupportedOperationException, and so does bytesPerFrame for them.
        switch (this)
        {
            case PixelType_16Bit_RGB_Planar:
                // 2 bytes per pixel in each row, e.g. width 1920 gives 3840.
                return align(pixelWidth * 2);
            case PixelType_16Bit_RGB_Interleaved:
                // 3 channels x 2 bytes, e.g. width 1920 gives 11520.
                return align(6 * pixelWidth);
            case PixelType_8Bit_BGRA_Interleaved:
                return align(4 * pixelWidth);
            case PixelType_12Bit_BGR_Interleaved:
                // 9 bytes per pair of pixels, an odd last pixel taking a whole pair, e.g. width
                // 1920 gives 960 x 9 = 8640.
                return align(((pixelWidth + 1) / 2) * 9);
            case PixelType_8Bit_BGR_Interleaved:
                return align(3 * pixelWidth);

            default:
                throw new UnsupportedOperationException(String.format("bytesPerRow not implemented for %s", this));
        }
    }


    /**
     * Row size times height with no extra padding, times three planes for planar RGB. For BGRA
     * 1920 x 1080 that is 7680 x 1080 = 8,294,400 bytes.
     */
    public long bytesPerFrame(long pixelWidth, long height)
    {
        return bytesPerRow(pixelWidth) * height * (this == PixelType_16Bit_RGB_Planar ? 3 : 1);
    }


    /**
     * Only three interleaved types have a PixelFormat, and fromPixelFormat is the exact inverse of
     * these three. Others throw IllegalArgumentException.
     */
    public PixelFormat toPixelFormat()
    {
        switch (this)
        {
            case PixelType_16Bit_RGB_Interleaved:
                return PixelFormat.RGB48LE;
            case PixelType_8Bit_BGR_Interleaved:
                return PixelFormat.BGR24;
            case PixelType_8Bit_BGRA_Interleaved:
                return PixelFormat.BGRA;

            default:
                throw new IllegalArgumentException(String.format("Unsupported pixel type: %s", this));
        }
    }


    public static VideoPixelType fromPixelFormat(PixelFormat pixelFormat)
    {
        Preconditions.checkNotNull(pixelFormat);

        switch (pixelFormat)
        {
            case RGB48LE:
                return PixelType_16Bit_RGB_Interleaved;
            case BGR24:
                return PixelType_8Bit_BGR_Interleaved;
            case BGRA:
                return PixelType_8Bit_BGRA_Interleaved;

            default:
                throw new IllegalArgumentException(String.format("Unsupported pixel format: %s", pixelFormat));
        }
    }


    public static VideoPixelType fromValue(int value)
    {
        return JNI.enumFromValue(value, VideoPixelType.values());
    }


    /**
     * Row alignment hook; currently returns the byte count unchanged.
     *
     * @param byteCount byte count
     * @return byte count
     */
    private static long align(final long byteCount)
    {
        return byteCount;
    }
}
