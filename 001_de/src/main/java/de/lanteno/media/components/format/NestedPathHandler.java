/*
 * Decides whether a file belongs to a nested-structure format by walking upward from the file's
 * folder and matching each folder name against a FolderPath's patterns, taken from last to first.
 */
package de.lanteno.media.components.format;

import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;

import java.util.Iterator;

public abstract class NestedPathHandler extends MediaHandler {

    public NestedPathHandler(Folder root, MediaFormat format) {
        super(root, format);
    }

    @Override
    public boolean matches4(RegularFile f) {
        Folder dir = f.getContainingFolder();
        // The format must be a StructureFormat; a match with any one of its structures is enough.
        StructureFormat structureFormat = (StructureFormat) format;
        return structureFormat.getStructures().stream().anyMatch((structure) -> matchesPath(dir, structure.getNames().descendingIterator()));
    }
    
    protected boolean matchesPath(RegularFile f, FolderPath folderPath) {
        return matchesPath(f.getContainingFolder(), folderPath.getNames().descendingIterator());
    }

    /**
     * Succeeds only if the patterns run out exactly at root, e.g. ["Clip", "C\\d+"] accepts
     * root/Clip/C001 but not root/Clip or root/X/Clip/C001; reaching a null parent first fails.
     */
    private boolean matchesPath(Folder f, Iterator<String> folderPath) {
        if (f == null) {
            return false;
        }
        if (!folderPath.hasNext()) {
            return f.equals(root);
        }
        String filter = folderPath.next();
        return f.getName().matches(filter) && matchesPath(f.getContainingFolder(), folderPath);
    }
}
