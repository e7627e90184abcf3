/*
 * Lists output pixel layouts, each carrying the int code DebayerJob.setPixelType gives its peer.
 * The enum computes buffer sizes for the layouts it knows. It maps three of them to and from the
 * generic PixelFormat, and layouts without a size or mapping throw instead of returning null.
 */
package de.lanteno.red;

import com.google.common.base.Preconditions;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.PixelFormat;

public enum VideoPixelType implements IntEnum<VideoPixelType>
{
	//
	// planar 16bit RGB
	//
	PixelType_16Bit_RGB_Planar(1380070992),

	//
	// interleaved 16bit RGB
	//
	PixelType_16Bit_RGB_Interleaved(1380070985),
	//
	// interleaved 8bit BGRA
	//
	PixelType_8Bit_BGRA_Interleaved(1112686904),
	//
	// 10bit DPX pixel type
	//
	PixelType_10Bit_DPX_MethodB(1146105922),
	//
	// interleaved 12bit BGR
	//
	PixelType_12Bit_BGR_Interleaved(1112682802),
	//
	PixelType_8Bit_BGR_Interleaved(1111970360),

	/**
	 * This constant, the next one and PixelType_10Bit_DPX_MethodB have no bytesPerRow case and no
	 * PixelFormat mapping, so sizing or converting them throws.
	 */
	PixelType_HalfFloat_RGB_Interleaved(1380075590),
	
	PixelType_HalfFloat_RGB_ACES_Int(1380075585);

	private final int value;

	private VideoPixelType(int value)
	{
		this.value = value;
	}

	@Override
	public int value()
	{
		return value;
	}
	
	/**
	 * Returns the bytes in one row, counted in long so that large widths do not overflow int; for
	 * the planar type that is one plane's row, so 1920 pixels give 3840 bytes.
	 */
	public long bytesPerRow(long width)
    {
        switch (this) {
        case PixelType_16Bit_RGB_Planar:            return 2 * width;
		case PixelType_16Bit_RGB_Interleaved:       return 2 * 3 * width;
        case PixelType_8Bit_BGRA_Interleaved:       return 4 * width;
        // Pixels are packed in pairs of 9 bytes (2 pixels × 3 channels × 12 bits = 72 bits), with
        // an odd width rounded up: width 1921 gives (1922 / 2) × 9 = 8649.
        case PixelType_12Bit_BGR_Interleaved:       return ((width + 1) / 2) * 9;
        case PixelType_8Bit_BGR_Interleaved:        return 3 * width;
        default:                                    throw new UnsupportedOperationException(String.format("bytesPerRow not implemented for %s", this));
        }
    }
	
	public long bytesPerFrame(long width, long height)
    {
	    // The planar type has three planes, so its row size is multiplied by 3: 1920 by 1080 gives
	    // 3840 × 1080 × 3 = 12,441,600 bytes. Other types use one row per line, and types without
	    // a size throw from bytesPerRow.
	    return bytesPerRow(width) * height * (this == PixelType_16Bit_RGB_Planar ? 3 : 1);
    }
	
	//
	// Methods to connect this enum to the existing media.av.PixelFormat enum
	//
	public PixelFormat toPixelFormat()
	{
		// Only these three interleaved layouts map, and fromPixelFormat is their exact inverse, so
		// each of them converts there and back to itself.
		switch (this)
		{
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

	public static VideoPixelType fromPixelFormat(PixelFormat format)
	{
		// A null format fails here with NullPointerException instead of in the switch.
		Preconditions.checkNotNull(format);
		switch (format)
		{
		case BGR24:
			return PixelType_8Bit_BGR_Interleaved;

		case BGRA:
			return PixelType_8Bit_BGRA_Interleaved;

		case RGB48LE:
			return PixelType_16Bit_RGB_Interleaved;

		default:
			throw new IllegalArgumentException(String.format("Unsupported pixel format: %s", format));
		}
	}

	public static VideoPixelType fromValue(int value)
	{
		return (VideoPixelType) JNI.enumFromValue(value, values());
	}
}
