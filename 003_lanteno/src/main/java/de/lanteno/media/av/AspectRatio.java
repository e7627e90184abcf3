/*
 * Models a width-to-height ratio as an integer fraction. It offers parsing from "h:v" text,
 * construction from sizes or other rationals, snapping to a fixed list of common ratios, and
 * conversion between widths and heights. Display text uses decimal notation for the cinema ratios
 * and for numerators above 20, and plain "h:v" otherwise.
 */
package de.lanteno.media.av;

import com.google.common.base.Preconditions;

import de.lanteno.base.EmptyChecks;
import de.lanteno.math.IntRational;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Optional;

/**
 * An IntRational of horizontal over vertical that only equals other AspectRatio instances.
 */
public class AspectRatio extends IntRational
{
	private static final String RATIO_SEPARATOR = ":";

	public static final AspectRatio SQUARE = new AspectRatio(1, 1);
	public static final AspectRatio PHOTO_3_2 = new AspectRatio(3, 2);
	public static final AspectRatio STANDARD_4_3 = new AspectRatio(4, 3);
	public static final AspectRatio WIDESCREEN_16_9 = new AspectRatio(16, 9);
	public static final AspectRatio CINEMA_37_20 = new AspectRatio(37, 20);       // 1.85
	public static final AspectRatio CINEMA_256_135 = new AspectRatio(256, 135);   // 1.90
	public static final AspectRatio CINEMA_47_20 = new AspectRatio(47, 20);       // 2.35
	public static final AspectRatio CINEMA_239_100 = new AspectRatio(239, 100);   // 2.39
	public static final AspectRatio CINEMA_12_5 = new AspectRatio(12, 5);         // 2.40

	/**
	 * SQUARE is not listed, so findKnown(1.0f) comes back empty.
	 */
	private static final AspectRatio[] COMMON_RATIOS = new AspectRatio[]{
			STANDARD_4_3,
			PHOTO_3_2,
			WIDESCREEN_16_9,
			CINEMA_37_20,
			CINEMA_256_135,
			CINEMA_47_20,
			CINEMA_239_100,
			CINEMA_12_5
	};

	/**
	 * For example, 1.78 snaps to 16:9 (1.7778, a difference of 0.0022), while 1.79 differs by
	 * 0.0122 and is left as given.
	 */
	private static final float SNAP_TOLERANCE = 0.0049f;

	public static AspectRatio parse(final String str)
	{
		return parse4(str);
	}

	public static AspectRatio parse4(final String str)
	{
		EmptyChecks.requireNonEmptyWithMessage(str, "null or empty value cannot be parsed as aspect ratio");
		Preconditions.checkArgument(str.contains(RATIO_SEPARATOR), str + " cannot be parsed as aspect ratio");
		// Exactly two parts are accepted: "16:9:1" and "16:" both fail the length check, and
		// non-numeric parts fail in Integer.valueOf.
		String[] actualNums = str.split(RATIO_SEPARATOR);
		if (actualNums.length != 2)
		{
			throw new NumberFormatException("invalid aspect ratio " + str);
		}
		return new AspectRatio(Integer.valueOf(actualNums[0]), Integer.valueOf(actualNums[1]));
	}

	public static AspectRatio of(final int horizontal, final int vertical)
	{
		return new AspectRatio(horizontal, vertical);
	}

	public static AspectRatio of4(final int horizontal, final int vertical)
	{
		return new AspectRatio(horizontal, vertical);
	}

	public static AspectRatio fromSize(final Dimension2 size)
	{
		return new AspectRatio(size);
	}

	public static AspectRatio fromRatio(IntRational ratio)
	{
		return new AspectRatio(ratio);
	}

	/**
	 * Make the best guess of snapping a number.
	 */
	public static AspectRatio snapToKnown(AspectRatio ratio)
	{
		// Only the float value is compared, in list order. For example, 2048:858 becomes 1024:429,
		// which is about 2.3869. That is about 0.0031 from 239:100, so it snaps to 239:100.
		return findKnown(ratio.floatValue()).orElse(ratio);
	}

	public static Optional<AspectRatio> findKnown(float value)
	{
		for (final AspectRatio candidate : AspectRatio.COMMON_RATIOS)
		{
			if (Math.abs(candidate.floatValue() - value) <= SNAP_TOLERANCE)
			{
				return Optional.of(candidate);
			}
		}
		return Optional.empty();
	}

	private AspectRatio(final int horizontal, final int vertical)
	{
		this(horizontal, vertical, true);
	}

	private AspectRatio(int horizontal, int vertical, boolean reduce)
	{
		super(horizontal, vertical, reduce);
	}

	private AspectRatio(Dimension2 size)
	{
		this(size.getWidth(), size.getHeight());
	}

	private AspectRatio(IntRational ratio)
	{
		this(ratio.getNumerator(), ratio.getDenominator());
	}

	public int heightForWidth(int width)
	{
		// The inverse ratio lets the same scale call turn a width into a height, and the result is
		// rounded to the nearest integer.
		return (int) Math.round(this.inverse().scale(width));
	}

	public int widthForHeight(int height)
	{
		return (int) Math.round(this.scale(height));
	}

	public AspectRatio inverse()
	{
		// we know nominator & denominator are still pairwise primes
		return new AspectRatio(denominator, numerator, false);
	}

	public String toDisplayString()
	{
		// The explicit match matters at least for 12:5, whose numerator of 12 would otherwise
		// print "12:5" rather than "2.40:1".
		if (equals(CINEMA_37_20))
		{
			return "1.85:1";
		}
		else if (equals(CINEMA_256_135))
		{
			return "1.90:1";
		}
		else if (equals(CINEMA_47_20))
		{
			return "2.35:1";
		}
		else if (equals(CINEMA_239_100))
		{
			return "2.39:1";
		}
		else if (equals(CINEMA_12_5))
		{
			return "2.40:1";
		}

		// Uses an English decimal point with exactly two places. For example, 64:27 prints
		// "2.37:1", while 16:9 stays "16:9".
		if (numerator > 20)
		{
			NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
			nf.setMaximumFractionDigits(2);
			nf.setMinimumFractionDigits(2);
			return nf.format(doubleValue()) + ":1";
		}
		else
		{
			return getNumerator() + ":" + getDenominator();
		}
	}

	public String toString()
	{
		return getNumerator() + ":" + getDenominator();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof AspectRatio))
		{
			return false;
		}
		return super.equals(obj);
	}

	@Override
	public IntRational invert()
	{
		return inverse();
	}
}
