package de.lanteno.media.av;

import com.google.common.collect.Sets;

import de.lanteno.math.IntRational;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;

import java.util.Collections;
import java.util.Set;

/**
 * A frame rate representation based on IntRational ( num/den fraction of
 * integer).
 * 
 * The most common frame rates are also provided as static fields.
 * 
 */
public class FrameRate extends IntRational {

	public static FrameRate FPS_25 = new FrameRate(25);
	public static FrameRate FPS_24 = new FrameRate(24);
	public static FrameRate FPS_48 = new FrameRate(48);
	public static FrameRate FPS_30 = new FrameRate(30);
	public static FrameRate FPS_50 = new FrameRate(50);
	public static FrameRate FPS_60 = new FrameRate(60);
	public static FrameRate FPS_100 = new FrameRate(100);
	public static FrameRate FPS_120 = new FrameRate(120);
	/**
	 * NTSC rates are exact n*1000/1001 fractions. The *_29_97-style rates are their rounded
	 * decimal forms, so they are different fractions and compare unequal. toDecimal and toNtsc map
	 * between the pairs.
	 */
	public static FrameRate NTSC_FPS_29_97 = new FrameRate(30000, 1001);
	public static FrameRate FPS_29_97 = new FrameRate(2997, 100);
	public static FrameRate NTSC_FPS_59_94 = new FrameRate(60000, 1001);
	public static FrameRate FPS_59_94 = new FrameRate(5994, 100);
	public static FrameRate NTSC_FILM_FPS_24 = new FrameRate(24000, 1001);
	public static FrameRate FILM_FPS_23_976 = new FrameRate(23976, 1000);
	/**
	 * This rate has no decimal counterpart, so toDecimal and toNtsc return it unchanged.
	 */
	public static FrameRate NTSC_FPS_119_88 = new FrameRate(120000, 1001);
	/** The rate given to streams that carry none, such as still pictures. */
	public static FrameRate DEFAULT = FPS_25;

	/**
	 * Families of rates: up to 30 fps the frame rates of progressive material, above that (50,
	 * 59.94, 60 ...) the field rates of interlaced video.
	 */
	public static final String PROGRESSIVE_FAMILY = "progressive";
	public static final String INTERLACED_FAMILY = "interlaced";
	/** The rate of a stream that carries none (DEFAULT), taken as progressive. */
	public static final FrameRate PROGRESSIVE_RATE = DEFAULT;

	public static Set<FrameRate> NON_INTEGER_RATES = Collections
			.unmodifiableSet(Sets.newHashSet(NTSC_FPS_29_97, FPS_29_97,
					NTSC_FPS_59_94, FPS_59_94, NTSC_FILM_FPS_24,
					FILM_FPS_23_976, NTSC_FPS_119_88));

	/**
	 * ofFloat only snaps to these rates. 100, 120 and 119.88 fps are not listed and end up as
	 * million-based fractions.
	 */
	static FrameRate[] COMMON_RATES = new FrameRate[] { FPS_25, FPS_24,
			FPS_48, FPS_30, FPS_50, FPS_60, NTSC_FPS_29_97, FPS_29_97,
			NTSC_FPS_59_94, FPS_59_94, NTSC_FILM_FPS_24, FILM_FPS_23_976 };
	
	public static FrameRate parse2(String fr) {
		try {
			return new FrameRate(IntRational.parse(fr));
		} catch (NumberFormatException e) {
		}
		// Reached only when IntRational.parse rejects the text. The float path keeps three
		// decimals and truncates, e.g. "25.5" becomes 25500/1000.
		try {
			float f = Float.valueOf(fr);
			return of2((int)(f * 1000), 1000);
		} catch (NumberFormatException e) {
			throw new NumberFormatException("Cannot parse " + fr + " as a frame rate");
		}		
	}
	
	public static FrameRate of2(int num, int den) {
		return new FrameRate(num, den);
	}
	
	public static FrameRate fromRational(IntRational rational) {
		return new FrameRate(rational);
	}
	
	private FrameRate(int num, int den) {
		super(num, den, true);
	}
	
	private FrameRate(int fps) {
		this(fps, 1);
	}
	
	private FrameRate(IntRational fr) {
		this(fr.getNumerator(), fr.getDenominator());
	}
	
	/**
	 * Both the NTSC and decimal forms report the rounded-up integer rate, e.g. 30 for 30000/1001
	 * and 2997/100.
	 */
	public int getNominalRate() {
		if (equals(NTSC_FPS_29_97) || equals(FPS_29_97)) {
			return 30;
		} else if (equals(NTSC_FILM_FPS_24) || equals(FILM_FPS_23_976)) {
			return 24;
		} else if (equals(NTSC_FPS_59_94) || equals(FPS_59_94)) {
			return 60;
		}
		return this.intValue();
	}

	/**
	 * Gets the decimal version <code>this</code> frame rate.
	 * 
	 * 
	 * @return decimal version or <code>this</code> if
	 *         <code>this</code> is a integer rate or already a decimal rate.
	 */
	public FrameRate toDecimal() {
		if (equals(NTSC_FILM_FPS_24)) {
			return FILM_FPS_23_976;
		} else if (equals(NTSC_FPS_29_97)) {
			return FPS_29_97;
		} else if (equals(NTSC_FPS_59_94)) {
			return FPS_59_94;
		}
		return this;
	}

	/**
	 * Gets the NTSC version <code>this</code> frame rate.
	 * 
	 * 
	 * @return NTSC version or <code>this</code> if
	 *         <code>this</code> is a integer rate or already an NTSC rate.
	 */
	public FrameRate toNtsc() {
		if (equals(FILM_FPS_23_976)) {
			return NTSC_FILM_FPS_24;
		} else if (equals(FPS_29_97)) {
			return NTSC_FPS_29_97;
		} else if (equals(FPS_59_94)) {
			return NTSC_FPS_59_94;
		}
		return this;
	}

	/*
	 * The <code>this</code> frame rate expressed as a {@code TimeBase}.
	 */
	public TimeBase getTimeBase() {
		// The inverse of the rate: 25 fps gives 1/25.
		return TimeBase.of(this.getDenominator(), this.getNumerator());
	}

	/**
	 * Integer rates yield den/num, e.g. 1/25. NTSC rates yield 1 over their numerator, e.g.
	 * 1/30000 for 30000/1001.
	 */
	public TimeBase getFrameDuration() {
		if (equals(FILM_FPS_23_976) || equals(FPS_29_97)) {
			return TimeBase.of(1, 2997);
		} else if (equals(FPS_59_94)) {
			return TimeBase.of(1, 5994);
		} else if (equals(NTSC_FILM_FPS_24)) {
			return TimeBase.of(1, 24000);
		} else if (equals(NTSC_FPS_29_97)) {
			return TimeBase.of(1, 30000);
		} else if (equals(NTSC_FPS_59_94)) {
			return TimeBase.of(1, 60000);
		}
		return TimeBase.of(getDenominator(), getNumerator());
	}

	public RationalTime toTimestamp() {
		return RationalTime.ofFrameRate(1, this);
	}

	@Override
	public boolean equals(Object rate) {
		// A plain IntRational of equal value is never equal to a FrameRate here.
		if (!(rate instanceof FrameRate)) {
			return false;
		}
		return super.equals(rate);
	}

	/**
	 * Checks if <code>this</code> frame rate is decimal/ntsc equivalent rate
	 * with the input rate.
	 */
	public boolean isSameRate(FrameRate rate) {
		if (rate == null) {
			return false;
		}
		// Comparing decimal forms makes 30000/1001 and 2997/100 the same rate.
		return toDecimal().equals(rate.toDecimal());
	}

	/**
	 * Checks if <code>this</code> frame rate is related with the input rate and
	 * NOT IDENTICAL Basically {@code toDecimal().equals(rate.toDecimal())
	 * && !equals(rate)}
	 */
	public boolean isRelatedRate(FrameRate rate) {
		if (rate == null) {
			return false;
		}
		return !this.equals(rate) && this.isSameRate(rate);
	}

	public String getFamily() {
		return doubleValue() > 30.001 ? INTERLACED_FAMILY : PROGRESSIVE_FAMILY;
	}

	public static FrameRate ofFloat(float value) {
		for (FrameRate fr : COMMON_RATES) {
			// The tolerance is 1e-5. 29.97 can match 2997/100 but not 30000/1001, whose value
			// differs by about 3e-5.
			if (Math.abs(value - fr.floatValue()) < 0.00001) {
				return fr;
			}
		}
		// Truncated to six decimals. Values above about 2147 saturate at Integer.MAX_VALUE in the
		// int cast.
		return of2((int)(value * 1000000), 1000000);
	}

	
}
