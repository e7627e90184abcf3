/*
 * Keeps the given folder list by reference; each getDestinations call returns a new immutable
 * copy, which throws on null elements.
 */
package de.lanteno.media.components.hashlist;

import com.google.common.collect.ImmutableList;

import de.lanteno.content.Folder;

import java.util.List;

public class DestinationList {
    private final List<Folder> destinations;

    DestinationList(List<Folder> destinations) {
        this.destinations = destinations;
    }

    public List<Folder> getDestinations() {
        return ImmutableList.copyOf(destinations);
    }
}
