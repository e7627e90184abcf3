package de.lanteno.media.components.metadata;

import com.google.common.base.Predicate;
import de.lanteno.storage.MediaFile;
import de.lanteno.storage.ModifiableFile;

/**
 * Accepts entries named prefix…suffix, except one whose name equals file's name.
 */
class NamePatternPredicate implements Predicate<ModifiableFile> {

	final String prefix;
	final String suffix;
	final MediaFile file;
	final MediaCache cache;

	
	NamePatternPredicate(final MediaCache cache, final String prefix, final String suffix, final MediaFile file) {
		this.cache = cache;
		
		this.prefix = prefix;
		this.suffix = suffix;
		this.file = file;
	}
	
	@Override
	public boolean apply(final ModifiableFile input) {
		String name = input.getName();
		// Both ends must match. Folders are not excluded.
		return name.startsWith(prefix) && 
				name.endsWith(suffix) &&
				!name.equals(file.getName());
	}

}
