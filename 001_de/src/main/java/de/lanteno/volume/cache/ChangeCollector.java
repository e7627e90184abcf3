/*
 * Visitor that gathers everything a walk reaches. Each folder goes into both lists and each file
 * only into entries. Errors are ignored, so the walk never stops early. FolderTracker uses it for
 * recursive scopes.
 */
package de.lanteno.volume.cache;

import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.content.VisitResult;
import de.lanteno.content.Visitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class ChangeCollector implements Visitor {
    private List<Folder> folders = new ArrayList<Folder>();
    private List<FsNode> entries = new ArrayList<FsNode>();

    @Override
    public VisitResult visitFolder(Folder f) {
        // VolumeFolder.accept also reports the starting folder here, so that folder is part of
        // both lists.
        entries.add(f);
        folders.add(f);
        return VisitResult.CONTINUE;
    }

    @Override
    public VisitResult visitError(IOException ex) {
        return VisitResult.CONTINUE;
    }

    @Override
    public VisitResult postVisitFolder(Folder f) {
        return VisitResult.CONTINUE;
    }

    @Override
    public VisitResult visitFile(RegularFile f) {
        entries.add(f);
        return VisitResult.CONTINUE;
    }

    public List<FsNode> getEntries() {
        return entries;
    }

    public List<Folder> getFolders() {
        return folders;
    }
}
