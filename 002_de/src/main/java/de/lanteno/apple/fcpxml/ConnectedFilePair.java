/*
 * Holds an immutable source and target Timestamp2 with a label. The constructor rejects any null
 * argument with a NullPointerException before assigning, so the getters never return null.
 */
package de.lanteno.apple.fcpxml;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.common.Timestamp2;

public class ConnectedFilePair {

    private final String label;
    private final Timestamp2 source;
    private final Timestamp2 target;

    public ConnectedFilePair(Timestamp2 source, Timestamp2 target, String label) {

        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(target);
        Preconditions.checkNotNull(label);

        this.label = label;
        this.source = source;
        this.target = target;
    }

    public Timestamp2 getSource() {
        return source;
    }

    public Timestamp2 getTarget() {
        return target;
    }

    public String getLabel() {
        return label;
    }
}
