/*
 * Immutable holder for a single Span.
 */
package de.lanteno.media.components.p2;

public class Track {
    private Span span;

    public Track(Span span) {
        this.span = span;
    }

    public Span getSpan() {
        return span;
    }

}
