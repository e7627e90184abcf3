/*
 * Commits a text-area cell edit when plain Enter is pressed, routing through the owner's delegate
 * just as a focus loss does.
 */
package de.lanteno.swing;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;

class EnterKeyCommit extends KeyAdapter {

    final JTextArea area;

    final TextAreaCellEditor owner;

    EnterKeyCommit(TextAreaCellEditor owner, JTextArea area) {
        this.owner = owner;
        this.area = area;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Only Enter with no modifiers commits; modified Enter presses fall through to the text
        // area's own handling.
        if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiers() == 0) {
            owner.delegate.actionPerformed(new ActionEvent(area, ActionEvent.ACTION_PERFORMED,
                    null));
            // Consuming keeps the key from also reaching the text area's Enter handling.
            e.consume();
        }
    }
}
