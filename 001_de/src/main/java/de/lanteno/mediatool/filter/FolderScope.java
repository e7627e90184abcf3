/*
 * Chooses whether the folder filter tests only the last path element or every path element.
 */
package de.lanteno.mediatool.filter;

public enum FolderScope {
	CONTAINING_FOLDER, ANY_PARENT_FOLDER
}
