package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.MetadataType;

/**
 * Delegates every item to the given ViewerFilter and declares that it needs file data.
 */
public class FileMatchPredicate extends AbstractMediaFilter {

	private final ViewerFilter matcher;

	FileMatchPredicate(ViewerFilter matcher) {
		super(MetadataType.FILE_DATA);
		this.matcher = matcher;
	}
	
	public boolean matches(ViewItem mediaItem) {
		return matcher.accepts(mediaItem);
	}

	@Override
	public boolean apply(ViewItem input) {
		return matches(input);
	}
}
