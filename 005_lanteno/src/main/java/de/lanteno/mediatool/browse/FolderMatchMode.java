/*
 * Chooses whether a folder-name filter checks only the containing folder or every parent folder.
 */
package de.lanteno.mediatool.browse;

public enum FolderMatchMode {
	CONTAINING_FOLDER, ANY_PARENT_FOLDER
}
