package de.lanteno.red;

import com.google.common.base.Preconditions;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.PixelFormat;

public enum VideoPixelType implements IntEnum<VideoPixelType> {
    PixelType_16Bit_RGB_Planar(1380070992), // 'R', 'B', '6', 'P'
    PixelType_16Bit_RGB_Interleaved(1380070985), // 'R', 'B', '6', 'I'
    PixelType_8Bit_BGRA_Interleaved(1112686904), // 'B', 'R', 'A', '8'
    PixelType_10Bit_DPX_MethodB(1146105922), // 'D', 'P', '0', 'B'
    PixelType_12Bit_BGR_Interleaved(1112682802), // 'B', 'R', '1', '2'
    PixelType_8Bit_BGR_Interleaved(1111970360), // 'B', 'G', 'R', '8'
    PixelType_HalfFloat_RGB_Interleaved(1380075590), // 'R', 'B', 'H', 'F'
    PixelType_HalfFloat_RGB_ACES_Int(1380075585); // 'R', 'B', 'H', 'A'

    private final int value;

    VideoPixelType(int value) {
        this.value = value;
    }

    @Override
    public int value() {
        return value;
    }

    /**
     * Row size in bytes. Types without a case, such as DPX and the half-float types, throw
     * UnsupportedOperationException.
     */
    public long bytesPerRow(long frameWidth) {
        switch (this) {
            case PixelType_16Bit_RGB_Planar:
                // 2 bytes per pixel, one 16-bit sample, so width 1920 gives 3840.
                return frameWidth * 2;
            case PixelType_16Bit_RGB_Interleaved:
                // Three 16-bit channels give 6 bytes per pixel, so width 1920 gives 11,520.
                return frameWidth * 6;
            case PixelType_8Bit_BGRA_Interleaved:
                return frameWidth * 4;
            case PixelType_12Bit_BGR_Interleaved:
                // Two pixels share 9 bytes: 2 pixels x 3 channels x 12 bits = 72 bits. An odd
                // last pixel takes a whole pair, so width 1921 gives 961 * 9 = 8649.
                return ((frameWidth + 1) / 2) * 9;
            case PixelType_8Bit_BGR_Interleaved:
                return frameWidth * 3;
            default:
                throw new UnsupportedOperationException(String.format("bytesPerRow not implemented for %s", this));
        }
    }

    /**
     * Width and height are used as given, times three planes for planar RGB. Zero gives 0, and a
     * type without a row case throws.
     */
    public long bytesPerFrame(long frameWidth, long frameHeight) {
        return bytesPerRow(frameWidth) * frameHeight * (this == PixelType_16Bit_RGB_Planar ? 3 : 1);
    }

    /**
     * Only these three types have a PixelFormat. fromPixelFormat is the exact inverse for the same
     * three.
     */
    public PixelFormat toPixelFormat() {
        switch (this) {
            case PixelType_16Bit_RGB_Interleaved:
                return PixelFormat.RGB48LE;
            case PixelType_8Bit_BGRA_Interleaved:
                return PixelFormat.BGRA;
            case PixelType_8Bit_BGR_Interleaved:
                return PixelFormat.BGR24;
            default:
                throw new IllegalArgumentException(String.format("Unsupported pixel type: %s", this));
        }
    }

    public static VideoPixelType fromPixelFormat(PixelFormat pixFmt) {
        Preconditions.checkNotNull(pixFmt);
        switch (pixFmt) {
            case BGR24:
                return PixelType_8Bit_BGR_Interleaved;
            case BGRA:
                return PixelType_8Bit_BGRA_Interleaved;
            case RGB48LE:
                return PixelType_16Bit_RGB_Interleaved;
            default:
                throw new IllegalArgumentException(String.format("Unsupported pixel format: %s", pixFmt));
        }
    }

    public static VideoPixelType fromValue(int value) {
        return JNI.enumFromValue(value, values());
    }
}
