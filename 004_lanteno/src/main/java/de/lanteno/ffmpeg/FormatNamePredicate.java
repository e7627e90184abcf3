package de.lanteno.ffmpeg;

import com.google.common.base.Predicate;

import de.lanteno.media.av.DemuxerFormat;

/**
 * Exact, case-sensitive equals on the whole name, with no prefix or partial match.
 */
class FormatNamePredicate implements Predicate<DemuxerFormat> {

	final String name;
	
	FormatNamePredicate(String name) {
		this.name = name;
	}
	
	@Override
	public boolean apply(DemuxerFormat input) {
		return input.getName().equals(name);
	}

}
