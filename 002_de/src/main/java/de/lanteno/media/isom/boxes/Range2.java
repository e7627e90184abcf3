/*
 * A value holder with start and end longs and low and high shorts. Each getter carries Field and
 * Bits annotations that give the value's bit widths; the setters carry none and only assign the
 * value.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.Field;
import de.lanteno.media.isom.annotation.Bits;

public class Range2 {

    long start;
    long end;
    short low;
    short high;

    @Field
    @Bits(intSize = 32, longSize = 64)
    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    @Field
    @Bits(intSize = 32, longSize = 64)
    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    /**
     * low and high are declared with a single 16-bit width, while start and end list both a 32-bit
     * and a 64-bit size.
     */
    @Field
    @Bits(shortSize = 16)
    public short getLow() {
        return low;
    }

    public void setLow(short low) {
        this.low = low;
    }

    @Field
    @Bits(shortSize = 16)
    public short getHigh() {
        return high;
    }

    public void setHigh(short high) {
        this.high = high;
    }
}
