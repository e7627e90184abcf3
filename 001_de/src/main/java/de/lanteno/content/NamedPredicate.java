/*
 * Accepts nodes whose name's extension, as FileUtils.getExtension extracts it, equals the stored
 * string with case ignored.
 */
package de.lanteno.content;

import com.google.common.base.Predicate;

import de.lanteno.file.FileUtils;

class NamedPredicate implements Predicate<FsNode> {

    final String name;

    NamedPredicate(String extension) {
        this.name = extension;
    }

    @Override
    public boolean apply(FsNode fileSystemEntry) {
        return matches(fileSystemEntry);
    }

    public boolean matches(FsNode fileSystemEntry) {
        // Because equalsIgnoreCase is called on the stored string, a null extension gives false.
        return name.equalsIgnoreCase(FileUtils.getExtension(fileSystemEntry.getName()));
    }
}
