package de.lanteno.mediatool.filter;

import de.lanteno.base.Comparables;
import de.lanteno.media.components.index.MetadataType;

class VideoCodecOrder extends ItemOrdering {

    VideoCodecOrder(String columnName, MetadataType... types) {
        super(columnName, types);
    }

    @Override
    public int compareItems(ViewItem a, ViewItem b) {
        // A missing video stream counts as a null name, which is then ordered by
        // Comparables.compareNullsFirst like any other value.
        return Comparables.compareNullsFirst(a.getVideoStream() != null ? a.getVideoStream().getName() : null, b.getVideoStream() != null ? b.getVideoStream().getName() : null);
    }

    @Override
    public int compare(ViewItem o1, ViewItem o2) {
        return compareItems(o1, o2);
    }
}
