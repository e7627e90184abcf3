/*
 * Package-private factories that wrap folders and copy results in the event objects which
 * OffloadingController and OffloadingTask publish on the event broker.
 */
package de.lanteno.media.components.hashlist;

import de.lanteno.content.Folder;

import java.util.List;
import java.util.Map;

class ItemHolders {

    static ResourceList newResourceList(List<Folder> destinations) {
        return new ResourceList(destinations);
    }

    static SourceItemRef newResourceHolder(Folder folder) {
        return new SourceItemRef(folder);
    }

    static OffloadingMap newResourceMap(Map<Folder, CopyResult> resultMap) {
        return new OffloadingMap(resultMap);
    }
}
