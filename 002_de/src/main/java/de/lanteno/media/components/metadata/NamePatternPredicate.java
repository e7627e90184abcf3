/*
 * Accepts files whose name starts with the prefix and ends with the suffix, leaving out the
 * reference file by name. Example: prefix c, suffix .jpg and reference c.jpg match c1.jpg, but not
 * c.jpg or c1.png.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Predicate;
import de.lanteno.content.RegularFile;

class NamePatternPredicate implements Predicate<RegularFile> {

	final String prefix;
	final String suffix;
	final RegularFile file;
	final MediaCache cache;

	
	NamePatternPredicate(final MediaCache cache, final String prefix, final String suffix, final RegularFile file) {
		this.cache = cache;
		
		this.prefix = prefix;
		this.suffix = suffix;
		this.file = file;
	}
	
	@Override
	public boolean apply(final RegularFile input) {
		String name = input.getName();
		return name.startsWith(prefix) && 
				name.endsWith(suffix) &&
				!name.equals(file.getName());
	}

}
