package de.lanteno.media.components.folders;

import de.lanteno.content.Entry;
import de.lanteno.media.av.links.LinkedItem;

public class FileSizes {

    /**
     * A linked item counts the sizes of its parts. A part with a nested link adds that link's
     * total instead of its own size.
     */
    public static long sizeOf(Entry file) {
        if (file instanceof LinkedItem) {
            return sizeOfLinkedItem((LinkedItem) file);
        }
        return file.getSize();
    }

    private static long sizeOfLinkedItem(LinkedItem file) {
        long size = 0;
        for (LinkedItem link : ((LinkedItem<?>) file)) {
            LinkedItem nestedLink = link.getNestedLink();
            if (nestedLink != null) {
                size += sizeOfLinkedItem(nestedLink);
            } else {
                size += link.getSize();
            }
        }
        return size;
    }
}
