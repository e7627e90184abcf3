/*
 * Funnels insert, remove and attribute-change notifications into one hook, so a subclass overrides
 * onDocumentChanged once instead of all three DocumentListener methods.
 */
package de.lanteno.swing.listener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Routes every kind of document change to {@link #onDocumentChanged(DocumentEvent)}.
 */
public class DocumentChangeListener implements DocumentListener {

    @Override
    public void changedUpdate(DocumentEvent e) {
        onDocumentChanged(e);
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        onDocumentChanged(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        onDocumentChanged(e);
    }

    /**
     * Does nothing by default; without an override the listener has no effect.
     */
    protected void onDocumentChanged(DocumentEvent e) {
    }

}
