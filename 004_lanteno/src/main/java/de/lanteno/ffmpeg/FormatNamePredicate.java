/*
 * Guava predicate accepting a Demuxer whose getName() equals the given name exactly;
 * FfmpegFormats.findByName uses it.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Predicate;

import de.lanteno.media.av.Demuxer;

class FormatNamePredicate implements Predicate<Demuxer> {

	final String name;
	
	FormatNamePredicate(String name) {
		this.name = name;
	}
	
	@Override
	public boolean apply(Demuxer input) {
		return input.getName().equals(name);
	}

}
