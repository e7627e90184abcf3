/*
 * Ends editing of a text-area cell when the area loses focus, by sending the owning editor's
 * delegate the same action event that a commit sends.
 */
package de.lanteno.swing;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextArea;

class CommitOnFocusLost implements FocusListener {

    final JTextArea area;
    final TextAreaCellEditor owner;

    CommitOnFocusLost(TextAreaCellEditor owner, JTextArea area) {
        this.owner = owner;
        this.area = area;
    }

    @Override
    public void focusGained(FocusEvent e) {}

    @Override
    public void focusLost(FocusEvent e) {
        // The delegate ignores the event itself and simply calls stopCellEditing on the editor.
        owner.delegate.actionPerformed(new ActionEvent(area, ActionEvent.ACTION_PERFORMED, null));
    }
}
