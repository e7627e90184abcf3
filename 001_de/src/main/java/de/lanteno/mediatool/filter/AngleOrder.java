package de.lanteno.mediatool.filter;

import de.lanteno.base.CompareUtils;
import de.lanteno.media.components.index.MetadataType;

/**
 * Orders by angle through CompareUtils.compareNullsFirst. compare casts both arguments to
 * ViewItem.
 */
class AngleOrder extends ItemOrdering {

    AngleOrder(String columnName, MetadataType... types) {
        super(columnName, types);
    }

    @Override
    public int compareItems(ViewItem a, ViewItem b) {
        return CompareUtils.compareNullsFirst(a.getAngle(), b.getAngle());
    }

    @Override
    public int compare(ViewItem o1, ViewItem o2) {
        return compareItems((ViewItem)o1, (ViewItem)o2);
    }
}
