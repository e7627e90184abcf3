/*
 * Pairs an integer index with a Dimension2 size, both set once in the constructor and read only
 * through getters.
 */
package de.lanteno.media.components.extraction2;

import de.lanteno.media.av.Dimension2;

public class IndexedSize {
    private final int index;
    private final Dimension2 size;

    public IndexedSize(int index, Dimension2 size) {
        this.index = index;
        this.size = size;
    }

    public int getIndex() {
        return index;
    }

    public Dimension2 getSize() {
        return size;
    }
}
