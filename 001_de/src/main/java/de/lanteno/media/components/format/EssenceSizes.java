package de.lanteno.media.components.format;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.concat.MediaConcat;

public class EssenceSizes {

    /**
     * Size of a plain file, or the summed leaf sizes when f is a MediaConcat.
     */
    public static long sizeOf(RegularFile f) {
        if (f instanceof MediaConcat) {
            return sizeOfTree((MediaConcat) f);
        } else {
            return f.getSize();
        }
    }
    
    /**
     * Sums the sizes of all entries of a concatenation, descending into nested concatenations.
     * 
     * @param mc the concatenation to measure
     * @return the total size of all leaf entries
     */
    private static long sizeOfTree(MediaConcat mc) {
        long size = 0;
        // Nested concatenations are walked recursively. Only leaves add their own size, so no
        // nested entry is counted twice.
        for (MediaConcat t : mc) {
            MediaConcat n = t.getNested();
            if (n != null) {
                size += sizeOfTree(n);
            } else {
                size += t.getSize();
            }
        }
        return size;
    }
}
