/*
 * Orders media items by scene with a NaturalComparator kept for each instance. It passes its
 * identifier and data types on to ItemComparator.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.base.NaturalComparator;
import de.lanteno.media.components.mm.ItemDataType;

class SceneComparator extends ItemComparator {

    private final NaturalComparator helper;

    SceneComparator(String identifier, ItemDataType... dataTypes) {
        super(identifier, dataTypes);
        this.helper = new NaturalComparator();
    }

    @Override
    public int compare(final MediaItem a, final MediaItem b) {
        return helper.compare(a.getScene(), b.getScene());
    }

}
