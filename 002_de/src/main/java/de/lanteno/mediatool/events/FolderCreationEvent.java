/*
 * Event announcing a newly created folder, together with a flag telling listeners whether to
 * select it. Neither value is checked for null, and toString prints both.
 */
package de.lanteno.mediatool.events;

import de.lanteno.content.Folder;

public class FolderCreationEvent {

    private Folder folder;
    private boolean autoSelect;

    FolderCreationEvent(Folder folder, boolean autoSelect) {
        this.folder = folder;
        this.autoSelect = autoSelect;
    }

    /**
     * @return the new folder
     */
    public Folder getFolder() {
        return folder;
    }

    /**
     * @return whether the new folder should be automatically selected
     */
    public boolean getAutoSelect() {
        return autoSelect;
    }

    /**
     * Produces for example FolderCreationEvent{newFolder=<folder>, autoSelect=true}, using the
     * folder's own toString.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("FolderCreationEvent{");
        builder.append("newFolder=").append(folder);
        builder.append(", autoSelect=").append(autoSelect);
        builder.append('}');
        return builder.toString();
    }
}
