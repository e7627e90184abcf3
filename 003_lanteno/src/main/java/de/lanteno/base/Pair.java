/*
 * Immutable two-value tuple with public fields. Either value may be null, and equality and hashing
 * compare both components by value through Guava's null-safe helpers.
 */
package de.lanteno.base;

import com.google.common.base.Objects;

public final class Pair<A, B> {
    public final A first;
    public final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }

    @Override
    public String toString() {
        return String.format("Pair [%s, %s]", this.first, this.second);
    }

    @Override
    public boolean equals(Object obj) {
        // The type arguments of the other Pair are not compared, since generics are erased; only
        // the stored values decide.
        if (!(obj instanceof Pair other)) {
            return false;
        }

        return Objects.equal(this.first, other.first) && Objects.equal(this.second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.first, this.second);
    }
}
