package de.lanteno.file;

import com.google.common.base.Predicate;

import java.io.File;

class IsDirectoryPredicate implements Predicate<File> {

  public boolean isDirectory(File file) {
    return file.isDirectory();
  }

  @Override public boolean apply(Object input) {
    // A non-File input fails the cast with ClassCastException.
    return isDirectory((File) input);
  }
}
