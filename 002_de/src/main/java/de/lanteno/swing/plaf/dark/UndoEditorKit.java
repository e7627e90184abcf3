package de.lanteno.swing.plaf.dark;

import javax.swing.text.Document;
import javax.swing.undo.UndoManager;

/**
 * Finds the undo manager attached to a text document (as its {@code UndoManager.class} property).
 */
public final class UndoEditorKit {

    private UndoEditorKit() {
    }

    /**
     * The undo manager attached to the document, or null when it has none.
     */
    public static UndoManager getUndoManager(Document document) {
        Object manager = document.getProperty(UndoManager.class);
        return manager instanceof UndoManager ? (UndoManager) manager : null;
    }
}
