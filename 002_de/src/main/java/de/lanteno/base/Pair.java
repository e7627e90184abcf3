/*
 * Holds two values in final public fields and is created only through the of factory.
 */
package de.lanteno.base;

import com.google.common.base.Objects;

public final class Pair<A, B> {

    public final A first;
    public final B second;

    private Pair(final A first, final B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(final A first, final B second) {
        return new Pair<A, B>(first, second);
    }

    public String toString() {
        return String.format("Pair [%s, %s]", first, second);
    }

    public boolean equals(Object o) {
        // instanceof ignores type arguments, so pairs with equal components are equal whatever
        // their declared types; null is never equal.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair other = (Pair) o;
        return Objects.equal(this.first, other.first) &&
                Objects.equal(this.second, other.second);
    }

    public int hashCode() {
        // Agrees with equals: equal components give the same hash, and null components are
        // allowed.
        return Objects.hashCode(first, second);
    }
}
