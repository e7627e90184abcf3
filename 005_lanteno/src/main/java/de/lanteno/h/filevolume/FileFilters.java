/*
 * Static factories for the existence and directory predicates; each call builds a new instance.
 */
package de.lanteno.h.filevolume;

import com.google.common.base.Predicate;

import java.io.File;

public class FileFilters {

    public static Predicate<File> existsFilter() {
        return new ExistsFilter();
    }

    public static Predicate<File> directoryFilter() {
        return new DirectoryFilter();
    }

}
