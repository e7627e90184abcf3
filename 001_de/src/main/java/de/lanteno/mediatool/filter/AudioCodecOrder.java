package de.lanteno.mediatool.filter;

import de.lanteno.base.Comparables;
import de.lanteno.media.components.index.MetadataType;

class AudioCodecOrder extends ItemOrdering {

    AudioCodecOrder(String columnName, MetadataType... types) {
        super(columnName, types);
    }

    @Override
    public int compareItems(ViewItem a, ViewItem b) {
        // A missing audio stream counts as a null name, which is then ordered by
        // Comparables.compareNullsFirst like any other value.
        return Comparables.compareNullsFirst(a.getAudioStream() != null ? a.getAudioStream().getName() : null, b.getAudioStream() != null ? b.getAudioStream().getName() : null);
    }

    @Override
    public int compare(ViewItem o1, ViewItem o2) {
        return compareItems(o1, o2);
    }
}
