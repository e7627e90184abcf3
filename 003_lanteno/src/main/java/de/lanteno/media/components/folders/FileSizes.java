/*
 * Computes a file's size in bytes; for a concatenated media file it adds up the sizes of the parts
 * instead of asking the concatenation itself.
 */
package de.lanteno.media.components.folders;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.concat.MediaConcat;

public class FileSizes {

    public static long sizeOf(RegularFile file) {
        if (file instanceof MediaConcat) {
            return sizeOfLinkedItem((MediaConcat) file);
        }
        return file.getSize();
    }

    private static long sizeOfLinkedItem(MediaConcat file) {
        long size = 0;
        // A link that holds a nested concatenation adds the recursive sum of that nesting instead
        // of its own getSize. An empty concatenation yields 0.
        for (MediaConcat link : file) {
            MediaConcat nestedLink = link.getNested();
            if (nestedLink != null) {
                size += sizeOfLinkedItem(nestedLink);
            } else {
                size += link.getSize();
            }
        }
        return size;
    }
}
