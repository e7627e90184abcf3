/*
 * Immutable set of denoise parameters: an A and a B threshold for each of three planes, plus a
 * frame count. The full constructor validates every value before storing it and throws
 * IllegalArgumentException at the first check that fails. The no-argument constructor sends the
 * defaults through the same checks. equals, hashCode and toString all cover the same seven fields.
 */
package de.lanteno.media.components.transcode;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

public class AtaDenoiseSettings {

	/**
	 * Upper bounds of the closed threshold ranges checked in the constructor; both ranges start at
	 * 0.0, so negative thresholds are rejected.
	 */
	public static final double MAX_THRESHOLD_A = 0.3;
	public static final double MAX_THRESHOLD_B = 5.0;
	
	/**
	 * Defaults used for all three planes by the no-argument constructor; both lie inside their
	 * ranges.
	 */
	public static final double DEFAULT_THRESHOLD_A = 0.02;
	public static final double DEFAULT_THRESHOLD_B = 0.04;

	/**
	 * Inclusive frame count limits; because the constructor also requires an odd count, the
	 * allowed values are 5, 7, ..., 129, and the default 11 passes.
	 */
	public static final int MIN_FRAMES = 5;
	public static final int MAX_FRAMES = 129;
	public static final int DEFAULT_FRAMES = 11;
	
	private final double thresholdAPlane1;
	private final double thresholdBPlane1;
	
	private final double thresholdAPlane2;
	private final double thresholdBPlane2;
	
	private final double thresholdAPlane3;
	private final double thresholdBPlane3;
	
	private final int numFrames;
	
	public AtaDenoiseSettings(double thresholdAPlane1, double thresholdBPlane1, double thresholdAPlane2, double thresholdBPlane2,
			double thresholdAPlane3, double thresholdBPlane3, int numFrames) {
		
		// Range.closed includes both ends, so 0.0 and each maximum are accepted; NaN compares
		// above every double, so a NaN threshold fails contains.
		Range<Double> thresholdARange = Range.closed(0.0, MAX_THRESHOLD_A);
		Range<Double> thresholdBRange = Range.closed(0.0, MAX_THRESHOLD_B);
		
		// All A checks run before any B check, so when several values are wrong the message names
		// the first failing A threshold.
		Preconditions.checkArgument(thresholdARange.contains(thresholdAPlane1), "threshold a for first plane out of range " + thresholdARange);
		Preconditions.checkArgument(thresholdARange.contains(thresholdAPlane2), "threshold a for second plane out of range " + thresholdARange);
		Preconditions.checkArgument(thresholdARange.contains(thresholdAPlane3), "threshold a for third plane out of range " + thresholdARange);
		
		Preconditions.checkArgument(thresholdBRange.contains(thresholdBPlane1), "threshold b for first plane out of range " + thresholdBRange);
		Preconditions.checkArgument(thresholdBRange.contains(thresholdBPlane2), "threshold b for second plane out of range " + thresholdBRange);
		Preconditions.checkArgument(thresholdBRange.contains(thresholdBPlane3), "threshold b for third plane out of range " + thresholdBRange);
		
		Range<Integer> frameRange = Range.closed(MIN_FRAMES, MAX_FRAMES);
		// The range check runs before the odd check, so 4 is reported as out of range while 6 is
		// reported as not odd.
		Preconditions.checkArgument(frameRange.contains(numFrames), "num frames out of range " + frameRange);
		Preconditions.checkArgument(numFrames % 2 != 0, "num frames must be odd number but was " + numFrames);
		
		this.thresholdAPlane1 = thresholdAPlane1;
		this.thresholdBPlane1 = thresholdBPlane1;
		this.thresholdAPlane2 = thresholdAPlane2;
		this.thresholdBPlane2 = thresholdBPlane2;
		this.thresholdAPlane3 = thresholdAPlane3;
		this.thresholdBPlane3 = thresholdBPlane3;
		
		this.numFrames = numFrames;		
	}
	
	public AtaDenoiseSettings() {
		this(DEFAULT_THRESHOLD_A, DEFAULT_THRESHOLD_B, DEFAULT_THRESHOLD_A, DEFAULT_THRESHOLD_B, DEFAULT_THRESHOLD_A, 
				DEFAULT_THRESHOLD_B, DEFAULT_FRAMES);
	}

	public double getThresholdAPlane1() {
		return thresholdAPlane1;
	}

	public double getThresholdBPlane1() {
		return thresholdBPlane1;
	}

	public double getThresholdAPlane2() {
		return thresholdAPlane2;
	}

	public double getThresholdBPlane2() {
		return thresholdBPlane2;
	}

	public double getThresholdAPlane3() {
		return thresholdAPlane3;
	}

	public double getThresholdBPlane3() {
		return thresholdBPlane3;
	}

	public int getNumFrames() {
		return numFrames;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		AtaDenoiseSettings that = (AtaDenoiseSettings) o;

		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching the
		// doubleToLongBits values hashed below, so equal objects hash alike.
		if (Double.compare(that.thresholdAPlane1, thresholdAPlane1) != 0)
			return false;
		if (Double.compare(that.thresholdBPlane1, thresholdBPlane1) != 0)
			return false;
		if (Double.compare(that.thresholdAPlane2, thresholdAPlane2) != 0)
			return false;
		if (Double.compare(that.thresholdBPlane2, thresholdBPlane2) != 0)
			return false;
		if (Double.compare(that.thresholdAPlane3, thresholdAPlane3) != 0)
			return false;
		if (Double.compare(that.thresholdBPlane3, thresholdBPlane3) != 0)
			return false;
		return numFrames == that.numFrames;
	}

	@Override
	public int hashCode() {
		int result;
		long temp;
		// Each double is folded from 64 to 32 bits by XORing its high and low halves, then mixed
		// in with the 31-multiplier pattern; numFrames is added last as is.
		temp = Double.doubleToLongBits(thresholdAPlane1);
		result = (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(thresholdBPlane1);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(thresholdAPlane2);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(thresholdBPlane2);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(thresholdAPlane3);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(thresholdBPlane3);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + numFrames;
		return result;
	}

	@Override
	public String toString() {
		// Fields are listed in constructor parameter order.
		StringBuilder sb = new StringBuilder("ATADenoiseSettings{");
		sb.append("thresholdAPlane1=").append(thresholdAPlane1);
		sb.append(", thresholdBPlane1=").append(thresholdBPlane1);
		sb.append(", thresholdAPlane2=").append(thresholdAPlane2);
		sb.append(", thresholdBPlane2=").append(thresholdBPlane2);
		sb.append(", thresholdAPlane3=").append(thresholdAPlane3);
		sb.append(", thresholdBPlane3=").append(thresholdBPlane3);
		sb.append(", numFrames=").append(numFrames);
		sb.append('}');
		return sb.toString();
	}
	
}
