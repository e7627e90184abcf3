/*
 * Pairs an int index with a Dimension2 in final fields set once by the constructor; the index is
 * not checked against any range.
 */
package de.lanteno.media.components.extraction;

import de.lanteno.media.av.Dimension2;

public class IndexedDimension {

    private final int index;
    private final Dimension2 dimension;

    public IndexedDimension(int index, Dimension2 dimension) {
        this.index = index;
        this.dimension = dimension;
    }

    public int getIndex() {
        return index;
    }

    public Dimension2 getDimension() {
        return dimension;
    }
}
