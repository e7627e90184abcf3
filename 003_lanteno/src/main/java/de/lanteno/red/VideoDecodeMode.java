/*
 * Lists decoder quality and resolution modes. Each pairs the int code that
 * DebayerJob.setDecodeMode hands to its peer with the factor the decoder scales width and height
 * by. The enum also converts to and from the generic DecodeResolution, and both directions log a
 * warning and return null for anything they cannot map.
 */
package de.lanteno.red;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.DecodeResolution;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum VideoDecodeMode implements IntEnum<VideoDecodeMode>
{
	DECODE_FULL_RES_PREMIUM(1145459280, 1.0f),
	DECODE_HALF_RES_PREMIUM(1145590352, 0.5f),
	DECODE_HALF_RES_GOOD(1145590343, 0.5f),
	DECODE_QUARTER_RES_GOOD(1146180167, 0.25f),
	DECODE_EIGHT_RES_GOOD(1145393735, 0.125f),
	DECODE_SIXTEENTH_RES_GOOD(1146311239, 0.0625f),
	/**
	 * Keeps factor 1.0 like full resolution, yet toDecodeResolution has no resolution for it.
	 */
	DECODE_ROCKET_CUSTOM_RES(1146241874, 1.0f);

	private static Logger logger = LoggerFactory.getLogger(VideoDecodeMode.class);

	/**
	 * Passed on unchanged through value(); fromValue looks modes up by this code.
	 */
	private final int value;
	/**
	 * A 4096 by 2160 frame decoded with DECODE_QUARTER_RES_GOOD comes out 1024 by 540.
	 */
	private final float scaleFactor;

	private VideoDecodeMode(int value, float scaleFactor)
	{
		this.value = value;
		this.scaleFactor = scaleFactor;
	}

	@Override
	public int value()
	{
		return value;
	}

	/**
	 * 
	 * @return scale factor applied to width and height by decoder
	 */
	public float getScaleFactor()
	{
		return scaleFactor;
	}

	public static VideoDecodeMode fromValue(int value)
	{
		return (VideoDecodeMode) JNI.enumFromValue(value, values());
	}

	/**
	 * Both half-resolution modes collapse to HALF, so the quality difference is lost in this
	 * direction.
	 */
	public DecodeResolution toDecodeResolution()
	{
		switch (this)
		{
		case DECODE_FULL_RES_PREMIUM:
			return DecodeResolution.FULL;

		case DECODE_HALF_RES_PREMIUM:
		case DECODE_HALF_RES_GOOD:
			return DecodeResolution.HALF;

		case DECODE_QUARTER_RES_GOOD:
			return DecodeResolution.QUARTER;
			
		case DECODE_EIGHT_RES_GOOD:
			return DecodeResolution.EIGHTH;

		case DECODE_SIXTEENTH_RES_GOOD:
			return DecodeResolution.SIXTEENTH;

		//
		// unsupported modes
		//
		case DECODE_ROCKET_CUSTOM_RES:
		// Reached by DECODE_ROCKET_CUSTOM_RES; callers must handle the null result.
		default:
			logger.warn("Missing conversion: VideoDecodeMode[{}] -> DecodeResolution[?]", this);
			return null;
		}
	}

	/**
	 * Null input gives null without logging.
	 */
	public static VideoDecodeMode fromDecodeResolution(DecodeResolution resolution)
	{
		if (null == resolution)
		{
			return null;
		}

		switch (resolution)
		{
		case FULL:
			return DECODE_FULL_RES_PREMIUM;

		// HALF maps back to the premium variant, so DECODE_HALF_RES_GOOD converted there and back
		// becomes DECODE_HALF_RES_PREMIUM.
		case HALF:
			return DECODE_HALF_RES_PREMIUM;

		case QUARTER:
			return DECODE_QUARTER_RES_GOOD;

		case EIGHTH:
			return DECODE_EIGHT_RES_GOOD;

		case SIXTEENTH:
			return DECODE_SIXTEENTH_RES_GOOD;

		//
		// unsupported modes
		//
		default:
			// Reached by any DecodeResolution constant other than the five above.
			logger.warn("Missing conversion: DecodeResolution[{}] -> VideoDecodeMode[?]", resolution);
			return null;
		}
	}
}
