/*
 * Sample formats described by bit width, planar layout and integer or floating type. Constant
 * order matters: getNextWider and getNextNarrower step one ordinal within the same planarity
 * group. The packed chain therefore runs UNSIGNED_8_BIT, SIGNED_16_BIT, SIGNED_32_BIT, FLOAT,
 * DOUBLE, and the planar chain mirrors it. findBestMatch uses those steps to pick the nearest
 * format from a list.
 */
package de.lanteno.media.codec;

import java.util.List;

public enum SampleFormat
{
	UNSIGNED_8_BIT(8, false, true),
	SIGNED_16_BIT(16, false, true),
	SIGNED_32_BIT(32, false, true),
	FLOAT(32, false, false),
	DOUBLE(64, false, false),
	UNSIGNED_8_BIT_P(8, true, true),
	SIGNED_16_BIT_P(16, true, true),
	SIGNED_32_BIT_P(32, true, true),
	FLOAT_P(32, true, false),
	DOUBLE_P(64, true, false);

	private final int bitWidth;
	private final boolean planar;
	private final boolean integer;

	private SampleFormat(int bitWidth, boolean planar, boolean integer)
	{
		this.bitWidth = bitWidth;
		this.planar = planar;
		this.integer = integer;
	}

	public int getBitWidth()
	{
		return bitWidth;
	}

	public boolean isPlanar()
	{
		return planar;
	}

	public boolean isInteger()
	{
		return integer;
	}

	public static SampleFormat toPacked(SampleFormat format)
	{
		if (!format.isPlanar())
		{
			return format;
		}
		switch (format)
		{
			case DOUBLE_P:
				return DOUBLE;
			case FLOAT_P:
				return FLOAT;
			case SIGNED_32_BIT_P:
				return SIGNED_32_BIT;
			case SIGNED_16_BIT_P:
				return SIGNED_16_BIT;
			case UNSIGNED_8_BIT_P:
				return UNSIGNED_8_BIT;
			default:
				throw new IllegalArgumentException("unsupported sample format "
						+ format);
		}
	}

	public static SampleFormat toPlanar(SampleFormat format)
	{
		if (format.isPlanar())
		{
			return format;
		}
		switch (format)
		{
			case DOUBLE:
				return DOUBLE_P;
			case FLOAT:
				return FLOAT_P;
			case SIGNED_32_BIT:
				return SIGNED_32_BIT_P;
			case SIGNED_16_BIT:
				return SIGNED_16_BIT_P;
			case UNSIGNED_8_BIT:
				return UNSIGNED_8_BIT_P;
			default:
				throw new IllegalArgumentException("unsupported sample format "
						+ format);
		}
	}
	
	/**
	 * Tries four searches in order: upward from this format, upward from its planar or packed
	 * counterpart, then downward from each. With SIGNED_16_BIT and the list [FLOAT_P,
	 * UNSIGNED_8_BIT], the first search finds nothing and the second returns FLOAT_P. Because the
	 * four searches cover both chains, any non-empty list yields a result and an empty one yields
	 * null.
	 */
	public SampleFormat findBestMatch(List<SampleFormat> formats)
	{
		SampleFormat best = null;
		
		best = searchUp(this, formats);
		if (best == null)
		{
			best = searchUp(isPlanar() ? toPacked(this) : toPlanar(this), formats);
		}
		if (best == null)
		{
			best = searchDown(this, formats);
		}
		if (best == null)
		{
			best = searchDown(isPlanar() ? toPacked(this) : toPlanar(this), formats);
		}
		
		return best;
	}
	
	private static SampleFormat searchUp(SampleFormat source, List<SampleFormat> formats)
	{
		// Checks the source itself first, so an exact match wins over any wider one.
		if (formats.contains(source))
		{
			return source;
		}
		SampleFormat f = source;
		while ((f = f.getNextWider()) != null)
		{
			if (formats.contains(f))
			{
				return f;
			}
		}
		return null;
	}
	
	private static SampleFormat searchDown(SampleFormat source, List<SampleFormat> formats)
	{
		if (formats.contains(source))
		{
			return source;
		}
		SampleFormat f = source;
		while ((f = f.getNextNarrower()) != null)
		{
			if (formats.contains(f))
			{
				return f;
			}
		}
		return null;
	}
	
	public SampleFormat getNextWider()
	{
		int ordinal = this.ordinal();
		for (SampleFormat f : values())
		{
			// Requiring equal planarity ends the chain at DOUBLE, whose next ordinal is the planar
			// UNSIGNED_8_BIT_P, so it returns null there.
			if (f.ordinal() == ordinal + 1 && this.isPlanar() == f.isPlanar())
			{
				return f;
			}
		}
		return null;
	}
	
	public SampleFormat getNextNarrower()
	{
		int ordinal = this.ordinal();
		for (SampleFormat f : values())
		{
			if (f.ordinal() == ordinal - 1 && this.isPlanar() == f.isPlanar())
			{
				return f;
			}
		}
		return null;
	}
}
