package de.lanteno.swing.plaf.dark;

import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.plaf.InputMapUIResource;
import javax.swing.text.DefaultEditorKit;

/**
 * Text key bindings with the control modifier, used on every platform but macOS.
 */
public class WindowsKeybindings {

    /** Edit commands: copy, cut, paste and select all. */
    public static final String[] PRIMARY_KEY_STROKES = {"control C", "control X", "control V", "control A"};

    /** Undo and redo. */
    public static final String[] SECONDARY_KEY_STROKES = {"control Z", "control Y", "control shift Z"};

    private static final String[] TEXT_BINDINGS = {
            "control C", DefaultEditorKit.copyAction,
            "control X", DefaultEditorKit.cutAction,
            "control V", DefaultEditorKit.pasteAction,
            "control A", DefaultEditorKit.selectAllAction,
            "control LEFT", DefaultEditorKit.previousWordAction,
            "control RIGHT", DefaultEditorKit.nextWordAction,
            "control shift LEFT", DefaultEditorKit.selectionPreviousWordAction,
            "control shift RIGHT", DefaultEditorKit.selectionNextWordAction,
            "HOME", DefaultEditorKit.beginLineAction,
            "END", DefaultEditorKit.endLineAction,
            "shift HOME", DefaultEditorKit.selectionBeginLineAction,
            "shift END", DefaultEditorKit.selectionEndLineAction,
    };

    private static final String[] TEXT_INPUT_MAPS = {
            "TextField.focusInputMap", "PasswordField.focusInputMap", "FormattedTextField.focusInputMap",
            "TextArea.focusInputMap", "TextPane.focusInputMap", "EditorPane.focusInputMap",
    };

    public static void install(UIDefaults defaults) {
        bind(defaults, TEXT_BINDINGS);
    }

    /**
     * Puts the key stroke / action name pairs over each text component's focus input map; the
     * look and feel's own map stays the parent, so its other bindings still apply.
     */
    static void bind(UIDefaults defaults, String[] bindings) {
        for (String key : TEXT_INPUT_MAPS) {
            InputMap map = new InputMapUIResource();
            Object parent = defaults.get(key);
            if (parent instanceof InputMap) {
                map.setParent((InputMap) parent);
            }
            for (int i = 0; i < bindings.length; i += 2) {
                map.put(KeyStroke.getKeyStroke(bindings[i]), bindings[i + 1]);
            }
            defaults.put(key, map);
        }
    }
}
