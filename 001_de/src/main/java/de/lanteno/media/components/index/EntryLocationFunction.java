/*
 * Adapts IndexEntry.getLocation to a Guava Function so entries can be mapped to their paths;
 * IndexEntry.locationFunction hands these out.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Function;

import de.lanteno.content.FsPath;

class EntryLocationFunction implements Function<IndexEntry, FsPath> {
    public FsPath locationOf(IndexEntry indexEntry) {
        return indexEntry.getLocation();
    }

    @Override
    public FsPath apply(IndexEntry indexEntry) {
        return locationOf(indexEntry);
    }
}
