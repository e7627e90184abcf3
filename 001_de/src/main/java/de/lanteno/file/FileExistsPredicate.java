/*
 * Guava predicate that holds for files that exist on disk, via File.exists.
 */
package de.lanteno.file;

import com.google.common.base.Predicate;

import java.io.File;

class FileExistsPredicate implements Predicate<File> {

  public boolean exists(File file) {
    return file.exists();
  }


  @Override public boolean apply(File input) {
    return exists(input);
  }
}
