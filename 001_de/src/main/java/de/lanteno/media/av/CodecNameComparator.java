/*
 * Orders codecs by name ignoring case, so "PCM alaw" sorts before "PCM Bluray".
 */
package de.lanteno.media.av;

import java.util.Comparator;

class CodecNameComparator implements Comparator<Codec2>
{
    public int compareByName(Codec2 o1, Codec2 o2)
    {
        return o1.getName().compareToIgnoreCase(o2.getName());
    }

    @Override
    public int compare(Codec2 o1, Codec2 o2)
    {
        return compareByName(o1, o2);
    }
}
