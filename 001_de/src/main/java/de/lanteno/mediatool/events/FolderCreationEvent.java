/*
 * Event reporting a newly created folder together with an autoSelect flag; it has no setters, and
 * outside this package it is built through EventFactory.createFolderCreationEvent.
 */
package de.lanteno.mediatool.events;

import de.lanteno.content.Folder;

public class FolderCreationEvent {

    private Folder newFolder;
    private boolean autoSelect;

    FolderCreationEvent(Folder newFolder, boolean autoSelect) {
        this.newFolder = newFolder;
        this.autoSelect = autoSelect;
    }

    public Folder getNewFolder() {
        return newFolder;
    }

    public boolean getAutoSelect() {
        return autoSelect;
    }

    @Override
    public String toString() {
        // Renders both fields, for example FolderCreationEvent{newFolder=<the folder's toString>,
        // autoSelect=true}.
        final StringBuilder sb = new StringBuilder("FolderCreationEvent{");
        sb.append("newFolder=").append(newFolder);
        sb.append(", autoSelect=").append(autoSelect);
        sb.append('}');
        return sb.toString();
    }
}
