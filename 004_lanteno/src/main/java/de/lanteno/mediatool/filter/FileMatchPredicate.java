package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.MetadataType;

/**
 * Delegates every item to the given FileMatcher and declares that it needs file data.
 */
public class FileMatchPredicate extends AbstractMediaFilter {

	private final FileMatcher matcher;

	FileMatchPredicate(FileMatcher matcher) {
		super(MetadataType.FILE_DATA);
		this.matcher = matcher;
	}
	
	public boolean matches(ViewItem mediaItem) {
		return matcher.matches(mediaItem);
	}

	@Override
	public boolean apply(ViewItem input) {
		return matches((ViewItem) input);
	}
}
