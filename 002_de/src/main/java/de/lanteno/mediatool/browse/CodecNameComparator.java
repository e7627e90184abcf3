package de.lanteno.mediatool.browse;

import java.util.Comparator;

import de.lanteno.media.av.Codec2;

/**
 * Orders codecs by name, ignoring case. The raw Comparator casts both items, so anything that is
 * not a Codec2 fails with ClassCastException.
 */
final class CodecNameComparator implements Comparator {
   public int compareCodecNames(final Codec2 o1, final Codec2 o2) {
      return o1.getName().compareToIgnoreCase(o2.getName());
   }

   @Override
   public int compare(final Object o1, final Object o2) {
      return compareCodecNames((Codec2) o1, (Codec2) o2);
   }
}
