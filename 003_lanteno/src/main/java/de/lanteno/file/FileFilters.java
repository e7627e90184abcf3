/*
 * Builds Guava Predicates that test a java.io.File for existence or for being a directory. Each
 * call returns a new instance whose apply calls check, which calls the File method directly.
 */
package de.lanteno.file;

import com.google.common.base.Predicate;

import java.io.File;

public class FileFilters {

    /**
     * A null input throws NullPointerException, since file.exists() is called on it.
     */
    public static Predicate<File> fileExists() {
        return new Predicate<File>() {

            public boolean check(File file) {
                return file.exists();
            }

            @Override
            public boolean apply(File input) {
                return check(input);
            }
        };
    }

    public static Predicate<File> isDirectory() {
        return new Predicate<File>() {

            public boolean check(File file) {
                return file.isDirectory();
            }

            @Override
            public boolean apply(File input) {
                return check(input);
            }
        };
    }
}
