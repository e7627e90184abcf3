/*
 * Guava predicate that accepts a File only when it exists on disk at test time.
 */
package de.lanteno.files;

import com.google.common.base.Predicate;

import java.io.File;

final class FileExistsPredicate implements Predicate<File> {

	public boolean matches(File entity) {
		return entity.exists();
	}

	@Override
	public boolean apply(File input) {
		return matches(input);
	}

}
