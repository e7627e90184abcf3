package de.lanteno.swing;

import de.lanteno.base.Pair;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;

/**
 * A menu action that forwards to the action the permanently focused component registers under the
 * first of its keys found in the component's action map, so one item (e.g. Cut) acts on whichever
 * component has focus. Its enabled state follows focus changes and, where a selection is required,
 * caret changes in a focused text component; without an action found it does
 * nothing.
 */
public class ActionLookupMenuItem extends AbstractAction implements PropertyChangeListener {

    private final boolean selectionRequired;
    private final String[] keyPrefixes;
    private final CaretListener caretListener = new CaretListener() {
        @Override
        public void caretUpdate(CaretEvent e) {
            setEnabled(resolveAction() != null);
        }
    };

    public ActionLookupMenuItem(boolean selectionRequired, String... keyPrefixes) {
        this.selectionRequired = selectionRequired;
        this.keyPrefixes = keyPrefixes;
        listenForFocus();
    }

    public ActionLookupMenuItem(String name, boolean selectionRequired, String... keyPrefixes) {
        super(name);
        this.selectionRequired = selectionRequired;
        this.keyPrefixes = keyPrefixes;
        listenForFocus();
    }

    public ActionLookupMenuItem(String name, Icon icon, boolean selectionRequired, String... keyPrefixes) {
        super(name, icon);
        this.selectionRequired = selectionRequired;
        this.keyPrefixes = keyPrefixes;
        listenForFocus();
    }

    private void listenForFocus() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getOldValue() instanceof JTextComponent) {
            ((JTextComponent) evt.getOldValue()).removeCaretListener(caretListener);
        }
        if (selectionRequired && evt.getNewValue() instanceof JTextComponent) {
            ((JTextComponent) evt.getNewValue()).addCaretListener(caretListener);
        }
        setEnabled(resolveAction() != null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Pair<String, ActionListener> action = resolveAction();
        if (action != null) {
            // Text actions find their target from the event source, so the source is the focused
            // component and the command is the key found.
            action.second.actionPerformed(new ActionEvent(getTargetComponent(), ActionEvent.ACTION_PERFORMED, action.first));
        }
    }

    /** The permanently focused component, or null when it is no JComponent. */
    protected JComponent getTargetComponent() {
        Component comp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        return comp instanceof JComponent ? (JComponent) comp : null;
    }

    protected boolean isSelectionRequired() {
        return selectionRequired;
    }

    /**
     * The first key with an enabled action in the focused component's action map, and that action;
     * null when there is none, or when a text component has no selected text although one is
     * required.
     */
    protected Pair<String, ActionListener> resolveAction() {
        JComponent comp = getTargetComponent();
        if (comp == null || comp.getActionMap() == null) {
            return null;
        }
        if (selectionRequired && comp instanceof JTextComponent
                && ((JTextComponent) comp).getSelectionStart() == ((JTextComponent) comp).getSelectionEnd()) {
            return null;
        }
        ActionMap map = comp.getActionMap();
        for (String key : keyPrefixes) {
            Action action = map.get(key);
            if (action != null && action.isEnabled()) {
                return Pair.of(key, action);
            }
        }
        return null;
    }
}
