/*
 * Immutable pair of a bin index and its value, used as one sparse entry of a signature. Equality
 * compares the index exactly and the value with Double.compare, so NaN matches NaN while 0.0 and
 * -0.0 differ; hashCode mixes the same two parts.
 */
package de.lanteno.media.av.filter;

public class SignatureEntry {

    final int index;
    final double value;

    public SignatureEntry(int index, double value) {
        this.index = index;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SignatureEntry entry = (SignatureEntry) o;

        if (index != entry.index) return false;
        if (Double.compare(entry.value, value) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = index;
        temp = Double.doubleToLongBits(value);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Entry{" +
                "index=" + index +
                ", value=" + value +
                '}';
    }
}
