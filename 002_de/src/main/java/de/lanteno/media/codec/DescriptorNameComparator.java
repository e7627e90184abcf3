/*
 * Orders descriptors by lower-cased name, so names differing only in case compare equal.
 */
package de.lanteno.media.codec;

import java.util.Comparator;

import static com.google.common.base.Preconditions.checkNotNull;

final class DescriptorNameComparator implements Comparator {

    public int compareNames(Descriptor d1, Descriptor d2) {
        checkNotNull(d1);
        checkNotNull(d2);

        return d1.getName().toLowerCase().compareTo(d2.getName().toLowerCase());
    }


    @Override
    public int compare(Object o1, Object o2) {
        // The raw compare casts both arguments, so non-Descriptor arguments throw
        // ClassCastException.
        return this.compareNames((Descriptor)o1, (Descriptor)o2);
    }
}
