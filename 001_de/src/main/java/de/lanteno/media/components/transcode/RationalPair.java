/*
 * Immutable holder of two nullable TimeValue fields with value-based equality: two pairs are equal
 * when both positions match, and null matches only null.
 */
package de.lanteno.media.components.transcode;

import de.lanteno.media.av.time.TimeValue;

import javax.annotation.Nullable;

/**
 * Pair of two optional time values.
 *
 */
public class RationalPair {

    private final TimeValue first;
    private final TimeValue second;


    public RationalPair(@Nullable TimeValue first, @Nullable TimeValue second) {
        this.first = first;
        this.second = second;
    }

    public TimeValue getFirst() {
        return first;
    }

    public TimeValue getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

        RationalPair that = (RationalPair) o;

        if (first != null ? !first.equals(that.first) : that.first != null)
			return false;
        return second != null ? second.equals(that.second) : that.second == null;

    }

    @Override
    public int hashCode() {
        // A null position contributes 0. The first value is multiplied by 31, so swapping the two
        // values usually changes the hash.
        int result = first != null ? first.hashCode() : 0;
        result = 31 * result + (second != null ? second.hashCode() : 0);
        return result;
    }
}
