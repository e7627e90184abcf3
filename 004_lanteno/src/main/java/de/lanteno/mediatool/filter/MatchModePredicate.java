/*
 * Matches an item when any enabled flag agrees with the mode. The flags cover the 'subclip' and
 * 'default' entries among its marker descriptions and its technical-error state.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.MetadataType;

import java.util.Set;

public class MatchModePredicate extends AbstractMediaFilter {

	final MatchMode mode;
	final boolean subclipMatch;
	final boolean defaultMatch;
	final boolean flagMatch;

	MatchModePredicate(MatchMode mode, boolean subclipMatch, boolean defaultMatch, boolean flagMatch) {
		super(MetadataType.DESCRIPTIVE_METADATA);
		this.mode = mode;
		this.subclipMatch = subclipMatch;
		this.defaultMatch = defaultMatch;
		this.flagMatch = flagMatch;
	}

	public boolean matches(ViewItem mediaItem) {
		Set<String> categories = mediaItem.getMarkerDescriptions();
		return matchesFlag(subclipMatch, categories.contains("subclip"))
				|| matchesFlag(defaultMatch, categories.contains("default"))
				|| matchesFlag(flagMatch, mediaItem.hasTechnicalError());
	}

	boolean matchesFlag(boolean flag, boolean condition) {
		// A disabled flag never matches, so with all three flags false no item passes. For
		// example, HAS_NOT with only subclipMatch set accepts items that lack a 'subclip' marker.
		return flag && (MatchMode.HAS.equals(mode) == condition);
	}

	@Override
	public boolean apply(ViewItem input) {
		return matches(input);
	}
}
