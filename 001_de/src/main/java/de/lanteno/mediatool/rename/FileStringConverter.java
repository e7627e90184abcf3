/*
 * Converts between path strings and Files for a JavaFX bidirectional binding. Parsing runs each
 * File through the owner's presenter validation, while formatting returns the path, or null for
 * null.
 */
package de.lanteno.mediatool.rename;

import java.io.File;

import javafx.util.StringConverter;

class FileStringConverter extends StringConverter<File> {
    FileStringConverter(OutputDirectorySelector selector) {
        this.owner = selector;
    }

    final OutputDirectorySelector owner;

    @Override
    public String toString(File file) {
        return file != null ? file.getPath() : null;
    }

    @Override
    public File fromString(String string) {
        // A null string passes null to validate instead of building a File.
        return owner.presenter.validate(string != null ? new File(string) : null);
    }
}
