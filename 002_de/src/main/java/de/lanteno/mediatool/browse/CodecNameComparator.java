package de.lanteno.mediatool.browse;

import java.util.Comparator;

import de.lanteno.media.codec.Codec;

/**
 * Orders codecs by name, ignoring case. The raw Comparator casts both items, so anything that is
 * not a Codec fails with ClassCastException.
 */
final class CodecNameComparator implements Comparator {
   public int compareCodecNames(final Codec o1, final Codec o2) {
      return o1.getName().compareToIgnoreCase(o2.getName());
   }

   @Override
   public int compare(final Object o1, final Object o2) {
      return compareCodecNames((Codec) o1, (Codec) o2);
   }
}
