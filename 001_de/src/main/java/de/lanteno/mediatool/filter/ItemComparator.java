/*
 * Named ViewItem comparator that also reports the metadata types it reads and its leading
 * comparator.
 */
package de.lanteno.mediatool.filter;

import java.util.Comparator;
import java.util.List;

import de.lanteno.base.Named2;
import de.lanteno.media.components.index.MetadataType;

public interface ItemComparator extends Named2, Comparator<ViewItem> {
    List<MetadataType> getMetadataTypes();

    ItemComparator getPrimary();
}
