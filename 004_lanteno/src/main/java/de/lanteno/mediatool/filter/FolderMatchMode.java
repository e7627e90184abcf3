/*
 * Chooses whether only an item's containing folder or any ancestor folder counts.
 */
package de.lanteno.mediatool.filter;

public enum FolderMatchMode {
    CONTAINING_FOLDER,
    ANY_PARENT_FOLDER
}
