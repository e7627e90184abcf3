/*
 * Factory for Guava File predicates; each call returns a new predicate instance.
 */
package de.lanteno.files;

import com.google.common.base.Predicate;

import java.io.File;

public class FilePredicates {

	public static Predicate<File> exists() {
		return new FileExistsPredicate();
	}
	
	public static Predicate<File> isDirectory() {
		return new FileDirectoryPredicate();
	}
	
}
