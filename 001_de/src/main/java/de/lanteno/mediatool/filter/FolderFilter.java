/*
 * Filters items by matching text against folder names in the path built from the item's format
 * name. It tests either only the last path element or every element. All four text modes ignore
 * case, and empty text lets every non-null item pass.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.MetadataType;

import javax.annotation.Nullable;

public class FolderFilter extends AbstractFilter {

	private FolderScope scope;

	private TextMatchMode mode;

	private String text;

	public FolderFilter(FolderScope scope, TextMatchMode mode, String text) {
		super(MetadataType.FILE_DATA);
		this.scope = scope;
		this.mode = mode;
		this.text = text;
	}

	private boolean matchesText(String v) {
		switch (mode) {
		case IS:
			return v.equalsIgnoreCase(text);
		case IS_NOT:
			return !v.equalsIgnoreCase(text);
		case CONTAINS:
			return v.toLowerCase().contains(text.toLowerCase());
		case DOES_NOT_CONTAIN:
			return !v.toLowerCase().contains(text.toLowerCase());
		default:
			return true;
		}
	}

	public boolean matches(@Nullable ViewItem f) {
		if (f == null) {
			return false;
		}
		if (text.isEmpty()) {
			return true;
		}
		String id = f.getFormatName();
		FsPath path = FsPath.of(id);
		if (scope == FolderScope.CONTAINING_FOLDER) {
			return matchesText(path.getFileName());
		} else if (scope == FolderScope.ANY_PARENT_FOLDER) {
			// Passes on the first path element that matches. With the negated modes, one element
			// that does not match is enough.
			for (String v : path) {
				if (matchesText(v)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean apply(@Nullable ViewItem input) {
		return matches(input);
	}

}
