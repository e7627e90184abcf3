/*
 * Immutable holder for one int index, fixed at construction.
 */
package de.lanteno.media.player.render;

public class Index {

    private int index;

    public Index(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
