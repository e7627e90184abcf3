/*
 * Guava predicate that accepts a File exactly when it exists on disk now.
 */
package de.lanteno.h.filevolume;

import com.google.common.base.Predicate;

import java.io.File;

class ExistsFilter implements Predicate<File> {

    public boolean exists(File file) {
        return file.exists();
    }

    @Override
    public boolean apply(File file) {
        return exists(file);
    }

}
