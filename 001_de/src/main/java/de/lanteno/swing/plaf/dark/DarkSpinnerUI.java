/*
 * Synth spinner UI that makes the spinner's own key bindings win over those of its text editor.
 * Each time the editor property changes, and once when keyboard actions are installed, a new input
 * map holding the spinner's ancestor bindings is put in front of the default editor's text field
 * map. The editor listener is removed again when listeners are uninstalled.
 */
package de.lanteno.swing.plaf.dark;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthSpinnerUI;

import sun.swing.DefaultLookup;

public class DarkSpinnerUI extends SynthSpinnerUI {

    /**
     * A single instance, so uninstallListeners removes the very object that installKeyboardActions
     * added.
     */
    private final PropertyChangeListener editorListener = this::onEditorChanged;

    public static ComponentUI createUI(JComponent c) {
        return new DarkSpinnerUI();
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
    }

    @Override
    protected void installKeyboardActions() {
        super.installKeyboardActions();
        spinner.addPropertyChangeListener("editor", editorListener);
        // Covers the editor already in place at install; the event argument is never read.
        onEditorChanged(null);
    }

    private void onEditorChanged(PropertyChangeEvent propertyChangeEvent) {
        JComponent editor = spinner.getEditor();
        // Only DefaultEditor editors are changed; any other editor keeps its own bindings.
        if (editor instanceof JSpinner.DefaultEditor) {
            InputMap inputMap = (InputMap) DefaultLookup.get(spinner, this, "Spinner.ancestorInputMap");
            JTextField textField = ((JSpinner.DefaultEditor) editor).getTextField();
            // Without an ancestor map or text field, nothing is changed.
            if (inputMap != null && textField != null) {
                // The spinner's bindings take precedence over those of the text field
                InputMap filteredInputMap = new InputMap();
                // Keys not in the spinner map fall through to the field's existing map.
                filteredInputMap.setParent(textField.getInputMap());
                for (KeyStroke keyStroke : inputMap.allKeys()) {
                    filteredInputMap.put(keyStroke, inputMap.get(keyStroke));
                }
                // Each call wraps the field's current map again, so repeated calls on the same
                // field stack more maps.
                textField.setInputMap(JComponent.WHEN_FOCUSED, filteredInputMap);
            }
        }
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
    }

    @Override
    protected void uninstallListeners() {
        super.uninstallListeners();
        spinner.removePropertyChangeListener("editor", editorListener);
    }
}
