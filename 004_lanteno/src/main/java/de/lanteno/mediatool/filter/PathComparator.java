/*
 * Orders media items by path with a NaturalComparator kept for each instance. It passes only the
 * identifier to ItemComparator.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.base.NaturalComparator;

class PathComparator extends ItemComparator {

    private final NaturalComparator helper;

    PathComparator(String identifier) {
        super(identifier);
        this.helper = new NaturalComparator();
    }

    @Override
    public int compare(final MediaItem a, final MediaItem b) {
        return helper.compare(a.getPath(), b.getPath());
    }

}
