/*
 * Accepts a RegularFile only if it is also a Folder, its name starts with the prefix, and it is
 * not the reference folder, compared by name. Example: prefix t with reference folder t1 matches
 * t2 but not t1.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Predicate;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;

class FolderPrefixPredicate implements Predicate<RegularFile> {

	final String prefix;
	final Folder folder;
	final MediaCache cache;
	
	FolderPrefixPredicate(MediaCache cache, String prefix, Folder folder) {
		this.cache = cache;
		this.prefix = prefix;
		this.folder = folder;
	}
	
	@Override
	public boolean apply(RegularFile input) {
		String name = input.getName();
		return input instanceof Folder && 
				name.startsWith(prefix) &&
				!name.equals(folder.getName());
	}

}
