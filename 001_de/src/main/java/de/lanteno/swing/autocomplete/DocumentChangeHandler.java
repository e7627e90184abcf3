package de.lanteno.swing.autocomplete;

import de.lanteno.swing.listener.DocumentChangeListener;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

/**
 * Treats text edits as user input and refreshes the suggestions.
 */
class DocumentChangeHandler
extends DocumentChangeListener {
    final JTextField field;
    final SuggestionPopup owner;

    DocumentChangeHandler(SuggestionPopup owner, JTextField field) {
        this.owner = owner;
        this.field = field;
    }

    @Override
    protected void onDocumentChanged(DocumentEvent e) {
        // While navigating with the arrow keys, text changes are not user input. Committed text is
        // kept and the list is not rebuilt.
        if (!owner.navigating) {
            // the text came from a manual editing of the text component, so it is
            // considered accepted user data.
            owner.committedText = field.getText();

            // update the suggestion list, since the possible values changed
            owner.updateSuggestions(false);
        }
    }
}
