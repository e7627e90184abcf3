/*
 * Holds an immutable set of denoiser parameters: an 'a' and a 'b' threshold for each of three
 * planes, plus an odd frame count. The full constructor checks every value before any field is
 * assigned, so every instance holds values within the checked ranges. The no-argument constructor
 * supplies defaults that pass those checks, and equality and hashing compare all seven values
 * exactly.
 */
package de.lanteno.media.components.options;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

/**
 * Parameters for controlling the denoiser.
 *
 */
public class DenoiseSettings {

    /** Value 'a' for threshold. */
    private final double thresholdAPlane1;
    /**
     * Value 'a' for the second plane; like the other 'a' thresholds it lies in the closed range
     * 0.0 to 0.3.
     */
    private final double thresholdAPlane2;

    /**
     * Values 'b' per plane, each within the closed range 0.0 to 5.0.
     */
    private final double thresholdBPlane1;
    private final double thresholdBPlane2;
    
    /**
     * Third-plane values; the constructor takes them after both the first-plane and second-plane
     * pairs.
     */
    private final double thresholdAPlane3;
    private final double thresholdBPlane3;

    /** The number of frames affected. */
    private final int numFrames;

    /**
     * Parameters alternate a, b per plane (plane 1, then 2, then 3), which differs from the field
     * grouping, so callers must follow the parameter order. Any failed check throws
     * IllegalArgumentException and leaves no instance.
     */
    public DenoiseSettings(double thresholdAPlane1, double thresholdBPlane1, double thresholdAPlane2,
            double thresholdBPlane2, double thresholdAPlane3, double thresholdBPlane3, int numFrames) {
        super();
        
        // Closed ranges include both ends, so 0.0 and 0.3 are accepted. Double comparison orders
        // NaN above every value and -0.0 below 0.0, so both are rejected.
        Range<Double> rangeA = Range.closed(0.0, 0.3);
        Range<Double> rangeB = Range.closed(0.0, 5.0);
        
        Preconditions.checkArgument(rangeA.contains(thresholdAPlane1), "threshold a for first plane out of range " + rangeA);
        Preconditions.checkArgument(rangeA.contains(thresholdAPlane2), "threshold a for second plane out of range " + rangeA);
        Preconditions.checkArgument(rangeA.contains(thresholdAPlane3), "threshold a for third plane out of range " + rangeA);

        Preconditions.checkArgument(rangeB.contains(thresholdBPlane1), "threshold b for first plane out of range " + rangeB);
        Preconditions.checkArgument(rangeB.contains(thresholdBPlane2), "threshold b for second plane out of range " + rangeB);
        Preconditions.checkArgument(rangeB.contains(thresholdBPlane3), "threshold b for third plane out of range " + rangeB);

        // Valid counts are the odd numbers from 5 to 129 inclusive: 11 passes, 10 fails the odd
        // check and 131 fails the range check.
        Range<Integer> range = Range.closed(5, 129);
        Preconditions.checkArgument(range.contains(numFrames), "num frames out of range " + range);
        Preconditions.checkArgument(numFrames % 2 != 0, "num frames must be odd number but was " + numFrames);
        
        this.thresholdAPlane1 = thresholdAPlane1;
        this.thresholdBPlane1 = thresholdBPlane1;
        this.thresholdAPlane2 = thresholdAPlane2;
        this.thresholdBPlane2 = thresholdBPlane2;
        this.thresholdAPlane3 = thresholdAPlane3;
        this.thresholdBPlane3 = thresholdBPlane3;
        this.numFrames = numFrames;
    }

    /**
     * Defaults to 0.02 for each 'a' and 0.04 for each 'b' threshold over 11 frames, all within the
     * checked ranges.
     */
    public DenoiseSettings() {
        this(0.02, 0.04, 0.02, 0.04, 0.02, 0.04, 11);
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
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DenoiseSettings that = (DenoiseSettings) o;

        // Double.compare matches the bit-pattern hashing below, so equal objects always produce
        // equal hash codes.
        if (Double.compare(that.thresholdAPlane1, thresholdAPlane1) != 0) return false;
        if (Double.compare(that.thresholdBPlane1, thresholdBPlane1) != 0) return false;
        if (Double.compare(that.thresholdAPlane2, thresholdAPlane2) != 0) return false;
        if (Double.compare(that.thresholdBPlane2, thresholdBPlane2) != 0) return false;
        if (Double.compare(that.thresholdAPlane3, thresholdAPlane3) != 0) return false;
        if (Double.compare(that.thresholdBPlane3, thresholdBPlane3) != 0) return false;
        return numFrames == that.numFrames;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Each double is folded to an int by XOR of the high and low halves of its bit pattern, as
        // Double.hashCode does, then combined with the factor 31.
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
        final StringBuilder sb = new StringBuilder("ATADenoiseSettings{");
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
