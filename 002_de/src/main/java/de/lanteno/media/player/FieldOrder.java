/*
 * Interlace field order, carrying the ints -1 for OFF, 0 for top and 1 for bottom.
 */
package de.lanteno.media.player;

public enum FieldOrder {
    OFF(-1),
    TOP_FIELD(0),
    BOTTOM_FIELD(1);

    public final int value;

    private FieldOrder(int value) {
        this.value = value;
    }
}
