/*
 * Decides whether an item's audio stream codec is, or is not, an expected codec, as chosen by the
 * match mode. Any two PCM codecs count as the same codec.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.components.index.MetadataType;

import java.util.Collections;
import java.util.List;

/**
 * Filter for checking {@link StreamCodec} of an item.
 *
 */
class ContainerFormatFilter extends AbstractMediaFilter {
    final StreamCodec expected;
    
    final NumericMatchMode mode;
    
    ContainerFormatFilter(MetadataType[] metadataTypes, StreamCodec expected, NumericMatchMode mode) {
        super(metadataTypes);
        this.expected = expected;
        this.mode = mode;
    }

    public boolean matches(final ViewItem item) {
        final StreamCodec actual = item.getAudioStream();
        // An item without an audio stream never matches, whichever mode is set.
        if (actual == null) {
            return false;
        }
        // Any PCM stream matches any expected PCM codec, even where equals() would tell them
        // apart.
        final boolean identical = (actual.isPcm() && expected.isPcm()) || expected.equals(actual); 
        // With IS the result is identical itself; any other mode inverts it. For example, if the
        // codecs differ and the mode is not IS, then false == false gives true.
        return NumericMatchMode.IS.equals(mode) == identical;
    }

    @Override
    public List<MetadataType> getItems() {
        // Only technical metadata is declared here, whatever types were passed to the constructor.
        return Collections.singletonList(MetadataType.TECHNICAL_METADATA);
    }

    @Override
    public boolean apply(ViewItem input) {
        return matches(input);
    }
}
