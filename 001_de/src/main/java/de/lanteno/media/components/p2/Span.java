/*
 * Immutable pair of a start and end Label.
 */
package de.lanteno.media.components.p2;

public class Span {
    private Label start;

    private Label end;

    public Span(Label start, Label end) {
        this.start = start;
        this.end = end;
    }

    public Label getStart() {
        return start;
    }

    public Label getEnd() {
        return end;
    }

}
