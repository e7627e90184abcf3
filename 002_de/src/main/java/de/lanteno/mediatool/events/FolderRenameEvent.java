/*
 * Event describing a folder rename as the folder before and after the change, plus an auto-select
 * flag. All three fields are final and set once. Unlike FolderCreationEvent, the constructor is
 * public and rejects null folders.
 */
package de.lanteno.mediatool.events;

import com.google.common.base.Preconditions;

import de.lanteno.content.Folder;

public class FolderRenameEvent {

    private final Folder oldFolder;
    private final Folder newFolder;
    private final boolean autoSelect;
    
    public FolderRenameEvent(Folder oldFolder, Folder newFolder, boolean autoSelect) {
        // Guava's checkNotNull throws NullPointerException here, so an event can never hold a null
        // old or new folder.
        Preconditions.checkNotNull(oldFolder);
        Preconditions.checkNotNull(newFolder);
        
        this.oldFolder = oldFolder;
        this.newFolder = newFolder;
        this.autoSelect = autoSelect;
    }

    /**
     * @return the old folder
     */
    public Folder getOldFolder() {
        return oldFolder;
    }

    /**
     * @return the new folder
     */
    public Folder getNewFolder() {
        return newFolder;
    }

    /**
     * @return whether the new folder should be automatically selected
     */
    public boolean getAutoSelect() {
        return autoSelect;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("FolderRenameEvent{");
        builder.append("oldFolder=").append(oldFolder);
        builder.append(", newFolder=").append(newFolder);
        builder.append(", autoSelect=").append(autoSelect);
        builder.append('}');
        return builder.toString();
    }
}
