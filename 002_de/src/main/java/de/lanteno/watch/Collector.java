/*
 * Gathers the nodes reached during a storage walk: each node handed to visitFile goes into both
 * lists, each node handed to visitOther only into the item list. Every callback returns CONTINUE,
 * so the walk is never cut short.
 */
package de.lanteno.watch;

import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.storage.StorageVisitor;
import de.lanteno.content.VisitResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class Collector implements StorageVisitor {

    private List<Folder> files = new ArrayList<Folder>();
    private List<RegularFile> items = new ArrayList<RegularFile>();

    @Override
    public VisitResult visitFile(Folder file) {
        items.add(file);
        files.add(file);
        return VisitResult.CONTINUE;
    }

    @Override
    public VisitResult visitFailed(IOException ex) {
        // The IOException is dropped and the walk goes on; nothing is recorded for the failure.
        return VisitResult.CONTINUE;
    }

    @Override
    public VisitResult enterDirectory(Folder folder) {
        return VisitResult.CONTINUE;
    }

    @Override
    public VisitResult visitOther(RegularFile other) {
        items.add(other);
        return VisitResult.CONTINUE;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<RegularFile> getItems() {
        return items;
    }

    public List<Folder> getFiles() {
        return files;
    }
}
