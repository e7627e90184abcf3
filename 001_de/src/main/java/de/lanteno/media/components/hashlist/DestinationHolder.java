/*
 * Holds a single destination folder; Wrappers creates it through the package-private constructor.
 */
package de.lanteno.media.components.hashlist;

import de.lanteno.content.Folder;

public class DestinationHolder {
    private final Folder destination;

    DestinationHolder(Folder destination) {
        this.destination = destination;
    }

    public Folder getDestination() {
        return this.destination;
    }
}
