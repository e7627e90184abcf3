/*
 * Converts YCbCr samples to RGB with level scaling: PixelRange gives the black, white and chroma
 * levels of a YCbCr format, and ChannelRange gives the levels of an RGB output. computeMatrix
 * scales a color matrix's inverse by the ratio of their spans, toFixedPoint turns the nine
 * coefficients into 16.16 integers, and applyRangeConversion applies them to one sample. Pass
 * applyRangeConversion the same ranges the matrix was built with, because it subtracts and adds
 * their offsets itself.
 */
package de.lanteno.media.av;

import com.google.common.base.Preconditions;

import java.util.Arrays;

public class RangeConversion
{
	private static final int ZERO_SHIFT = 0;
	private static final int SHIFT_2 = 2;
	private static final int SHIFT_4 = 4;
	private static final int SHIFT_8 = 8;
	private static final int SHIFT_16 = 16;
	/**
	 * Half of one unit in 16.16 fixed point, added before the shift so results round to the
	 * nearest integer instead of truncating.
	 */
	private static final int ROUND_HALF = 0x8000;

	/**
	 * Used for YCbCr/YUV pixel formats.
	 */
	public enum PixelRange
	{
		FULL_8(8, true, ZERO_SHIFT),
		FULL_10(10, true, SHIFT_2),
		FULL_12(12, true, SHIFT_4),
		FULL_16(16, true, SHIFT_8),
		STUDIO_8(8, false, ZERO_SHIFT),
		STUDIO_10(10, false, SHIFT_2),
		STUDIO_12(12, false, SHIFT_4),
		STUDIO_16(16, false, SHIFT_8);

		private int bitDepth;
		private final int blackLevel;
		private final int whiteLevel;
		private final int chromaMin;
		private final int chromaCenter;
		private final int chromaMax;

		/**
		 * Studio levels are the 8-bit values shifted by bitDepth minus 8: STUDIO_10 gets black 16
		 * << 2 = 64, white (219 << 2) + 64 = 940, and chroma 64 to 960 around 512. Full ranges run
		 * from 0 to 2^bitDepth - 1 but still take the shifted chroma center, 512 for FULL_10.
		 */
		PixelRange(int bitDepth, boolean full, int shift)
		{
			this.bitDepth = bitDepth;
			blackLevel = full ? 0 : 0x10 << shift;
			whiteLevel = full ? (1 << bitDepth) - 1 : (0xdb << shift) + blackLevel;

			chromaMin = full ? 0 : 0x10 << shift;
			chromaCenter = 0x80 << shift;
			chromaMax = full ? (1 << bitDepth) - 1 : (0xe0 << shift) + chromaMin;
		}


		public int getBitDepth()
		{
			return bitDepth;
		}


		public int getBlackLevel()
		{
			return blackLevel;
		}


		/**
		 * Divides by the largest code value, so STUDIO_8 black gives 16 / 255, about 0.063; the
		 * other normalized getters work the same way.
		 */
		public float getBlackLevelNormalized()
		{
			return blackLevel / (float) ((1 << bitDepth) - 1);
		}


		public int getWhiteLevel()
		{
			return whiteLevel;
		}


		public float getWhiteLevelNormalized()
		{
			return whiteLevel / (float) ((1 << bitDepth) - 1);
		}


		public int getChromaMin()
		{
			return chromaMin;
		}


		public float getChromaMinNormalized()
		{
			return chromaMin / (float) ((1 << bitDepth) - 1);
		}


		public int getChromaCenter()
		{
			return chromaCenter;
		}


		public float getChromaCenterNormalized()
		{
			return chromaCenter / (float) ((1 << bitDepth) - 1);
		}


		public int getChromaMax()
		{
			return chromaMax;
		}


		public float getChromaMaxNormalized()
		{
			return chromaMax / (float) ((1 << bitDepth) - 1);
		}


		public static PixelRange fromFormat(PixelFormat pixelFormat, ColorRange colorSpace)
		{
			Preconditions.checkNotNull(pixelFormat);
			Preconditions.checkNotNull(colorSpace);

			final boolean is10Bit;
			final boolean is12Bit;
			final boolean is16Bit;

			// 8, 10, 12 and 16 are the only accepted values; 8 leaves all three flags false and so
			// lands in the last branch below.
			switch (pixelFormat.getAverageBitsPerPixel())
			{
				case 8:
					is10Bit = is12Bit = is16Bit = false;
					break;

				case 10:
					is10Bit = true;
					is12Bit = is16Bit = false;
					break;

				case 12:
					is12Bit = true;
					is10Bit = is16Bit = false;
					break;

				case 16:
					is16Bit = true;
					is10Bit = is12Bit = false;
					break;

				default:
					throw new IllegalArgumentException("Unsupported Pixelformat: " + pixelFormat);
			}

			// if it is not jpeg, i'm studio-range
			final boolean isFull = ColorRange.JPEG == colorSpace;

			if (is10Bit)
			{
				return isFull ? FULL_10 : STUDIO_10;
			}
			else if (is12Bit)
			{
				return isFull ? FULL_12 : STUDIO_12;
			}
			else if (is16Bit)
			{
				return isFull ? FULL_16 : STUDIO_16;
			}
			else
			{
				return isFull ? FULL_8 : STUDIO_8;
			}
		}

		/**
		 * The same for the program's MPEG/JPEG range, {@link ColorRange2}.
		 */
		public static PixelRange fromFormat(PixelFormat pixelFormat, ColorRange2 range)
		{
			// Any ColorRange2 other than JPEG maps to MPEG and so to a studio range; null fails in
			// checkNotNull first.
			return fromFormat(pixelFormat, Preconditions.checkNotNull(range) == ColorRange2.JPEG ? ColorRange.JPEG : ColorRange.MPEG);
		}
	}

	/**
	 * Used for RGB pixel formats.
	 */
	public enum ChannelRange
	{
		/**
		 * The shift is read only for studio entries; full entries take their levels from bitDepth
		 * alone, so ZERO_SHIFT here changes nothing.
		 */
		FULL_8(8, true, ZERO_SHIFT),
		FULL_10(10, true, ZERO_SHIFT),
		FULL_12(12, true, ZERO_SHIFT),
		FULL_16(16, true, ZERO_SHIFT),
		STUDIO_8(8, false, ZERO_SHIFT),
		STUDIO_10(10, false, SHIFT_2),
		STUDIO_12(12, false, SHIFT_4),
		STUDIO_16(16, false, SHIFT_8);

		private final int bitDepth;
		private final int blackLevel;
		private final int whiteLevel;

		ChannelRange(int bitDepth, boolean full, int shift)
		{
			this.bitDepth = bitDepth;
			blackLevel = full ? 0 : 0x10 << shift;
			whiteLevel = full ? (1 << bitDepth) - 1 : (0xdb << shift) + blackLevel;
		}


		public int getBitDepth()
		{
			return bitDepth;
		}


		public int getBlackLevel()
		{
			return blackLevel;
		}


		public float getBlackLevelNormalized()
		{
			return blackLevel / (float) ((1 << bitDepth) - 1);
		}


		public int getWhiteLevel()
		{
			return whiteLevel;
		}


		public float getWhiteLevelNormalized()
		{
			return whiteLevel / (float) ((1 << bitDepth) - 1);
		}


		/**
		 * Counts code values inclusively: STUDIO_8 gives 235 - 16 + 1 = 220 and FULL_8 gives 256,
		 * so a full range normalizes to 256 / 255.
		 */
		public int getRange()
		{
			return whiteLevel - blackLevel + 1;
		}


		public float getRangeNormalized()
		{
			return getRange() / (float) ((1 << bitDepth) - 1);
		}

		public static ChannelRange fromRange(PixelRange pixelRange)
		{
			// Maps to the constant of the same name; a null argument makes the switch throw
			// NullPointerException.
			switch (pixelRange)
			{
				case FULL_8:
					return FULL_8;

				case FULL_10:
					return FULL_10;

				case FULL_12:
					return FULL_12;

				case FULL_16:
					return FULL_16;

				case STUDIO_8:
					return STUDIO_8;

				case STUDIO_10:
					return STUDIO_10;

				case STUDIO_12:
					return STUDIO_12;

				case STUDIO_16:
					return STUDIO_16;

				default:
					throw new IllegalArgumentException("Unknown range: " + pixelRange);
			}
		}

		public ChannelRange getFullRange()
		{
			// Each bit depth has exactly one entry with black level 0, its FULL_ constant, since
			// studio blacks are 16 shifted left; so get never fails.
			return Arrays.stream(values())
					.filter(r -> r.getBitDepth() == getBitDepth() && r.getBlackLevel() == 0)
					.findFirst()
					.get();
		}
	}

	public static int[] toFixedPoint(
			final ColorMatrix colorMatrix,
			final PixelRange pixelRange,
			final ChannelRange channelRange)
	{
		final float[] computedMatrix = computeMatrix(colorMatrix, pixelRange, channelRange);
		final int[] result = new int[computedMatrix.length];
		for (int i = 0; i < computedMatrix.length; i++)
		{
			// Multiplying by 65536 and rounding gives 16.16 fixed point: 255 / 219, about 1.16438,
			// becomes 76309.
			result[i] = Math.round(computedMatrix[i] * 0x1_0000);
		}
		return result;
	}

	/**
	 * The matrix's inverse is read as a row-major 3x3 matrix with rows R, G, B and columns Y, Cb,
	 * Cr. The Y column is scaled by channel span over luma span, and the
	 * chroma columns by channel span over chroma span; STUDIO_8 to FULL_8 gives 255 / 219 and 255
	 * / 224.
	 */
	public static float[] computeMatrix(
			final ColorMatrix colorMatrix,
			final PixelRange pixelRange,
			final ChannelRange channelRange)
	{
		double[] cs = colorMatrix.inverseMatrix();

		// Spans are white minus black, without getRange's + 1: STUDIO_8 has luma 219 and chroma
		// 224, and FULL_8 has 255 for both, so FULL_8 to FULL_8 leaves the inverse unscaled.
		final int channelRangeLevels = channelRange.getWhiteLevel() - channelRange.getBlackLevel();
		final int pixelRangeLevels = pixelRange.getWhiteLevel() - pixelRange.getBlackLevel();
		final int chromaRangeLevels = pixelRange.getChromaMax() - pixelRange.getChromaMin();

		final float r0 = (float) (channelRangeLevels / (double) pixelRangeLevels * cs[0]);
		final float r1 = (float) (channelRangeLevels / (double) chromaRangeLevels * cs[1]);
		final float r2 = (float) (channelRangeLevels / (double) chromaRangeLevels * cs[2]);
		final float g0 = (float) (channelRangeLevels / (double) pixelRangeLevels * cs[3]);
		final float g1 = (float) (channelRangeLevels / (double) chromaRangeLevels * cs[4]);
		final float g2 = (float) (channelRangeLevels / (double) chromaRangeLevels * cs[5]);
		final float b0 = (float) (channelRangeLevels / (double) pixelRangeLevels * cs[6]);
		final float b1 = (float) (channelRangeLevels / (double) chromaRangeLevels * cs[7]);
		final float b2 = (float) (channelRangeLevels / (double) chromaRangeLevels * cs[8]);

		return new float[]{r0, r1, r2, g0, g1, g2, b0, b1, b2};
	}

	/**
	 * Converts one YCbCr sample to RGB using a 16.16 fixed-point matrix as built by toFixedPoint.
	 */
	public static final void applyRangeConversion(final int y, final int cb, final int cr, final int[] rgb,
			final int[] matrix, PixelRange pixelRange, ChannelRange channelRange)
	{
		// Only matrix[0] weights luma, and its product is shared by all three outputs; entries 1,
		// 3, 6 and 8 are never read. The matrix is therefore expected to have one Y coefficient,
		// no Cb term for red and no Cr term for blue. The long multiply keeps a 16.16 coefficient
		// times a 16-bit sample from overflowing int.
		final long y0 = (long) matrix[0] * (y - pixelRange.getBlackLevel());
		final int cbCentered = cb - pixelRange.getChromaCenter();
		final int crCentered = cr - pixelRange.getChromaCenter();

		// Addition binds tighter than >>, so the whole rounded sum is shifted, and results are not
		// clamped. For STUDIO_8 to FULL_8 with y 235 and chroma 128: 219 * 76309 + 32768 =
		// 16744439, which shifts to 255, plus black 0. Without ROUND_HALF it would truncate to
		// 254.
		rgb[0] = (int) (y0 + (long) matrix[2] * crCentered + ROUND_HALF >> 16) + channelRange.getBlackLevel();
		rgb[1] = (int) (y0 + (long) matrix[4] * cbCentered + (long) matrix[5] * crCentered + ROUND_HALF >> 16) + channelRange
				.getBlackLevel();
		rgb[2] = (int) (y0 + (long) matrix[7] * cbCentered + ROUND_HALF >> 16) + channelRange.getBlackLevel();
	}

}
