package de.lanteno.me.util;

import de.lanteno.content.FsNode;
import de.lanteno.me.exception.IllegalInputSettingException;
import de.lanteno.me.exception.InputItemEmptyException;

public final class InputValidator {

    /**
     * Accepts only a writable, non-empty regular file, and each failing check throws its own
     * exception. The size check goes through the item's file view.
     */
    public static void validate(FsNode item) {
        if (item.isFile()) {
            if (item.isWritable()) {
                if (FsNode.toFile(item).getSize() == 0) {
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
