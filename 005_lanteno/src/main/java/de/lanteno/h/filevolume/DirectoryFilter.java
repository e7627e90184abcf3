/*
 * Guava predicate that accepts a File exactly when it is currently a directory on disk.
 */
package de.lanteno.h.filevolume;

import com.google.common.base.Predicate;

import java.io.File;

class DirectoryFilter implements Predicate<File> {

    public boolean isDirectory(File file) {
        return file.isDirectory();
    }

    @Override
    public boolean apply(File file) {
        return isDirectory(file);
    }

}
