package de.lanteno.media.components.extraction2;

import de.lanteno.media.av.Dimensions2;

/**
 * Pairs a size with an index. Both are fixed at construction and are not checked.
 */
public class IndexedSize {
    private final int index;
    private final Dimensions2 size;

    public IndexedSize(int index, Dimensions2 size) {
        this.index = index;
        this.size = size;
    }

    public int getIndex() {
        return index;
    }

    public Dimensions2 getSize() {
        return size;
    }
}
