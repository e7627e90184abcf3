/*
 * Immutable event describing a folder rename as the folder before and after the change plus an
 * autoSelect flag; the public constructor rejects null folders and toString lists all three
 * fields.
 */
package de.lanteno.mediatool.events;

import com.google.common.base.Preconditions;

import de.lanteno.content.Folder;

public class FolderRenameEvent {

    private final Folder oldFolder;
    private final Folder newFolder;
    private final boolean autoSelect;

    public FolderRenameEvent(Folder oldFolder, Folder newFolder, boolean autoSelect) {
        // Guava's checkNotNull throws NullPointerException before any field is assigned, so every
        // constructed event has both folders set; autoSelect is a primitive and needs no check.
        Preconditions.checkNotNull(oldFolder);
        Preconditions.checkNotNull(newFolder);

        this.oldFolder = oldFolder;
        this.newFolder = newFolder;
        this.autoSelect = autoSelect;
    }

    public Folder getOldFolder() {
        return oldFolder;
    }

    public Folder getNewFolder() {
        return newFolder;
    }

    public boolean getAutoSelect() {
        return autoSelect;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FolderRenameEvent{");
        sb.append("oldFolder=").append(oldFolder);
        sb.append(", newFolder=").append(newFolder);
        sb.append(", autoSelect=").append(autoSelect);
        sb.append('}');
        return sb.toString();
    }
}
