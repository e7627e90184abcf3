/*
 * Matches browse items by the names of the folders on their path, ignoring case. matches parses
 * the item's path and picks the folder names to test: either just the innermost parent folder or
 * the whole parent path. It hands that path to matchesPath, which streams its segments and applies
 * the text mode to each one. An empty filter text accepts every non-null item.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.util.FilePath;
import de.lanteno.media.components.mediamanager.DataCategory;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

public class FolderNameFilter extends Filter {
	private FolderMatchMode mode;
	private TextMatchMode matchMode;
	private String text;

	public FolderNameFilter(FolderMatchMode mode, TextMatchMode matchMode, String name) {
		super(DataCategory.FILE_DATA);
		this.mode = mode;
		this.matchMode = matchMode;
		this.text = name;
	}

	/**
	 * IS and CONTAINS need at least one segment to match, while IS_NOT and DOES_NOT_CONTAIN need
	 * no segment to match; a path with no segments therefore passes the negative modes and fails
	 * the positive ones.
	 */
	private boolean matchesPath(FilePath path) {
		Stream<String> parts = StreamSupport.stream(path.spliterator(),
				false);

		switch (this.matchMode) {
			case IS:
				return parts.anyMatch(part -> part.equalsIgnoreCase(this.text));
			case IS_NOT:
				return parts.noneMatch(part -> part.equalsIgnoreCase(this.text));
			case CONTAINS:
				return parts.anyMatch(part -> part.toLowerCase().contains(this.text.toLowerCase()));
			case DOES_NOT_CONTAIN:
				return parts.noneMatch(part -> part.toLowerCase().contains(this.text.toLowerCase()));
			default:
				return true;
		}
	}

	public boolean matches(@Nullable BrowseItem item) {
		if (item == null) {
			return false;
		}

		// An empty pattern matches every item
		if (this.text.isEmpty()) {
			return true;
		}

		String filePath = item.getPath();

		FilePath path = FilePath.parse(filePath);
		if (this.mode == FolderMatchMode.CONTAINING_FOLDER) {
			// Only the last segment of the parent path, the folder directly containing the file.
			FilePath dir = FilePath.parse(path.getParentPath());
			String folder = null;
			// After the loop, folder holds the last segment. For a parent path with no segments it
			// stays null, and the parsed parent path itself is tested instead.
			for (String segment : dir) {
				folder = segment;
			}
			return matchesPath(folder == null ? dir : FilePath.parse(folder));
		} else if (this.mode == FolderMatchMode.ANY_PARENT_FOLDER) {
			return matchesPath(FilePath.parse(path.getParentPath()));
		} else {
			// Reached only when mode is null, since both FolderMatchMode constants are handled
			// above.
			return false;
		}
	}

	public boolean apply(@Nullable Object object) {
		return matches((BrowseItem) object);
	}
}
