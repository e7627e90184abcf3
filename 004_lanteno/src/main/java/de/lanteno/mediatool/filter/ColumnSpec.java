package de.lanteno.mediatool.filter;

import de.lanteno.apple.fcpxml.Identifiable;
import de.lanteno.media.components.index.MetadataType;

import java.util.Comparator;
import java.util.List;

/**
 * A column definition that also orders media items.
 */
public interface ColumnSpec extends Identifiable, Comparator<ViewItem> {

    /**
     * The item data types this column applies to.
     */
    List<MetadataType> dataTypes();

    /**
     * A spec that orders items the opposite way.
     */
    ColumnSpec reversedOrder();

}
