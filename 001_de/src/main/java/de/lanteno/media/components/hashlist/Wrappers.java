/*
 * Static factories that pass their argument unchanged to the package-private constructors of
 * DestinationList, DestinationHolder and CopyResultMap.
 */
package de.lanteno.media.components.hashlist;

import de.lanteno.content.Folder;

import java.util.List;
import java.util.Map;

class Wrappers {

    static DestinationList newDestinationList(List<Folder> folderList) {
        return new DestinationList(folderList);
    }

    static DestinationHolder newDestinationHolder(Folder destination){
        return new DestinationHolder(destination);
    }

    static CopyResultMap newResultMap(Map<Folder, CopyResult> results) {
        return new CopyResultMap(results);
    }


}
