package de.lanteno.swing.plaf.dark;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthTextFieldUI;
import javax.swing.text.DefaultEditorKit;

/**
 * Text field delegate of the dark look and feel, which names it by class name. It paints through
 * the Nimbus styles, which DarkLookAndFeel fills with the text field painters.
 */
public class DarkTextFieldUI extends SynthTextFieldUI {

    /**
     * Actions that change the text or fire the field's action. A read-only text field that stands
     * in for a label (DarkSelectableLabelUI) maps their keystrokes to "noop".
     */
    public static final String[] DISABLED_LABEL_ACTIONS = {
            DefaultEditorKit.cutAction,
            DefaultEditorKit.pasteAction,
            DefaultEditorKit.deletePrevCharAction,
            DefaultEditorKit.deleteNextCharAction,
            DefaultEditorKit.deletePrevWordAction,
            DefaultEditorKit.deleteNextWordAction,
            DefaultEditorKit.insertBreakAction,
            DefaultEditorKit.insertTabAction,
            JTextField.notifyAction
    };

    public static ComponentUI createUI(JComponent c) {
        return new DarkTextFieldUI();
    }
}
