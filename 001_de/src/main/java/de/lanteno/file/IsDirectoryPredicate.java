/*
 * Guava predicate that holds only for paths that are existing directories, via File.isDirectory.
 */
package de.lanteno.file;

import com.google.common.base.Predicate;

import java.io.File;

class IsDirectoryPredicate implements Predicate<File> {

  public boolean isDirectory(File file) {
    return file.isDirectory();
  }

  @Override public boolean apply(File input) {
    return isDirectory(input);
  }
}
