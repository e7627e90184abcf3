/*
 * Tests whether a browse item's file lies in a given folder. A direct child always qualifies,
 * found by comparing the folder with the item's parent path; when recursive is set, any path that
 * the folder's contains check accepts also qualifies.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.util.FilePath;
import de.lanteno.media.components.mediamanager.DataCategory;

public class FolderFilter extends Filter {
	private final FilePath folder;
	private final boolean recursive;

	FolderFilter(FilePath folder, boolean recursive) {
		super(DataCategory.FILE_DATA);
		this.folder = folder;
		this.recursive = recursive;
	}

	public boolean matches(BrowseItem item) {
		FilePath itemPath = item.getFilePath();
		// Because && binds tighter than ||, this reads as (recursive and contains) or parent
		// equals, so a direct child matches even when recursive is false.
		return this.recursive && this.folder.contains(itemPath) || this.folder
				.equals(itemPath.getParent());
	}

	public FilePath getFolder() {
		return this.folder;
	}

	public boolean isRecursive() {
		return this.recursive;
	}

	public String toString() {
		return String.format("[PathPredicate folder: %s, recursive: %s]", this.folder, this.recursive);
	}

	public boolean apply(Object object) {
		return matches((BrowseItem) object);
	}
}
