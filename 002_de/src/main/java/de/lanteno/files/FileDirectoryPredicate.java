package de.lanteno.files;

import com.google.common.base.Predicate;

import java.io.File;

/**
 * FileDirectoryPredicate checks whether a file (or a folder) is a directory or
 * not.
 */
final class FileDirectoryPredicate implements Predicate<File> {

	/**
	 * False for regular files and for paths that do not exist.
	 */
	public boolean matches(File entity) {
		return entity.isDirectory();
	}

	@Override
	public boolean apply(File input) {
		return matches(input);
	}
}
