/*
 * Moves the suggestion selection with the arrow keys typed in the text field. Down past the last
 * item, or up past the first, clears the selection and restores the committed text. Up with
 * nothing selected jumps to the last item, and keys are ignored when there are no suggestions.
 */
package de.lanteno.swing.autocomplete;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyNavigationHandler
extends KeyAdapter {
    final SuggestionPopup owner;

    KeyNavigationHandler(SuggestionPopup owner) {
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (owner.model.getSize() > 0) {
            if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                Autocomplete.log.debug("textfield key down");
                int i = owner.list.getSelectedIndex() + 1;

                // within bounds
                if (i < owner.model.getSize()) {
                    // The flag is raised before selecting, so that DocumentChangeHandler does not
                    // treat the text change that follows as user typing.
                    owner.navigating = true;
                    owner.list.setSelectedIndex(i);
                } else {
                    // keep original data, as in restore original behaviour
                    owner.list.clearSelection();
                    owner.restoreText();
                }
            } else {
                if (e.getKeyCode() == KeyEvent.VK_UP) {
                    Autocomplete.log.debug("textfield key up");
                    // With 3 items and none selected, up gives index 2. With item 0 selected it
                    // gives -1, which clears the selection.
                    int i = owner.list.getSelectedIndex() >= 0 ? owner.list.getSelectedIndex() - 1 : owner.model.getSize() - 1;

                    // within bounds
                    if (i >= 0) {
                        owner.navigating = true;
                        owner.list.setSelectedIndex(i);
                    } else {
                        // keep original data, as in restore original behaviour
                        owner.list.clearSelection();
                        owner.restoreText();
                    }
                }
            }
        }
    }
}
