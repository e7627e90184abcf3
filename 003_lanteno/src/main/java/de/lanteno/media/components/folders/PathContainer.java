/*
 * Decides whether a file lies in a folder chain under the container root that fits one of the
 * format's path patterns; the format is read as a PatternFolder.
 */
package de.lanteno.media.components.folders;

import de.lanteno.content.RegularFile;
import de.lanteno.content.Folder;

import java.util.Iterator;

public abstract class PathContainer extends MediaContainer {
    public PathContainer(Folder root, MediaFormat format) {
        super(root, format);
    }

    @Override
    public boolean containsEssence(RegularFile file) {
        Folder parent = file.getParent();
        return ((PatternFolder) format).getPatterns().stream()
                .anyMatch(p -> matchesPath(parent, p.getSegments().descendingIterator()));
    }

    protected boolean matchesShot(RegularFile file, PatternFolder.PathPattern shotPattern) {
        return matchesPath(file.getParent(), shotPattern.getSegments().descendingIterator());
    }

    /**
     * Walks upward from the folder while taking pattern segments from last to first, each a regex
     * on the full folder name; after the last segment the walk must land exactly on root. Example:
     * segments ["A", "B.*"] accept root/A/Bx/f.mov but reject root/x/A/Bx/f.mov.
     */
    private boolean matchesPath(Folder folder, Iterator<String> iterator) {
        if (folder == null) {
            return false;
        }
        if (!iterator.hasNext()) {
            return folder.equals(root);
        }
        return folder.getName().matches(iterator.next()) && matchesPath(folder.getParent(), iterator);
    }
}
