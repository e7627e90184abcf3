/*
 * Holds an immutable pair of Timestamp2 values with a name. All three arguments are checked for
 * null before assignment, so the getters never return null.
 */
package de.lanteno.apple.fcpxml;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.common.Timestamp2;

public class FilePair {

    private final String name;
    private final Timestamp2 first;
    private final Timestamp2 second;

    public FilePair(Timestamp2 first, Timestamp2 second, String name) {

        Preconditions.checkNotNull(first);
        Preconditions.checkNotNull(second);
        Preconditions.checkNotNull(name);

        this.name = name;
        this.first = first;
        this.second = second;
    }

    public Timestamp2 getFirst() {
        return first;
    }

    public Timestamp2 getSecond() {
        return second;
    }

    public String getName() {
        return name;
    }
}
