/*
 * Orders codecs by name ignoring case, so "ADPCM IMA QT" comes before "ADPCM_IMA_WAV" because a
 * space sorts before an underscore.
 */
package de.lanteno.media.codec;

import java.util.Comparator;

final class CodecNameComparator implements Comparator {

    CodecNameComparator() {
    }

    public int compareNames(Codec c1, Codec c2) {
        return c1.getName().compareToIgnoreCase(c2.getName());
    }

    @Override
    public int compare(Object c1, Object c2) {
    	return compareNames((Codec) c1, (Codec) c2);
    }
}
