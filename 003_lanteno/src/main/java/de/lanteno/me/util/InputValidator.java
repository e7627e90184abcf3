package de.lanteno.me.util;

import de.lanteno.content.FileObject;
import de.lanteno.me.exception.IllegalInputSettingException;
import de.lanteno.me.exception.InputItemEmptyException;

public final class InputValidator {

    /**
     * Accepts only a writable, non-empty regular file, and each failing check throws its own
     * exception. The size check goes through an Entry view of the item.
     */
    public static void validate(FileObject item) {
        if (item.isRegularFile()) {
            if (item.isWritable()) {
                if (FileObject.toEntry(item).getSize() == 0) {
                    throw new InputItemEmptyException("Input item is empty: " + item.toUri());
                }
            } else {
                throw new IllegalInputSettingException("Folders aren't currently supported in this version");
            }
        } else {
            throw new IllegalInputSettingException("Input resource does not exist at " + item.toUri());
        }
    }
}
