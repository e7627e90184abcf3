package de.lanteno.swing.plaf.dark;

import javax.swing.UIDefaults;
import javax.swing.text.DefaultEditorKit;

/**
 * Text key bindings of macOS: the command (meta) key for edit commands, alt for word moves and
 * command with the arrow keys for line starts and ends.
 */
public class MacKeybindings {

    /** Edit commands: copy, cut, paste and select all. */
    public static final String[] PRIMARY_KEY_STROKES = {"meta C", "meta X", "meta V", "meta A"};

    /** Undo and redo. */
    public static final String[] SECONDARY_KEY_STROKES = {"meta Z", "meta shift Z"};

    private static final String[] TEXT_BINDINGS = {
            "meta C", DefaultEditorKit.copyAction,
            "meta X", DefaultEditorKit.cutAction,
            "meta V", DefaultEditorKit.pasteAction,
            "meta A", DefaultEditorKit.selectAllAction,
            "alt LEFT", DefaultEditorKit.previousWordAction,
            "alt RIGHT", DefaultEditorKit.nextWordAction,
            "alt shift LEFT", DefaultEditorKit.selectionPreviousWordAction,
            "alt shift RIGHT", DefaultEditorKit.selectionNextWordAction,
            "meta LEFT", DefaultEditorKit.beginLineAction,
            "meta RIGHT", DefaultEditorKit.endLineAction,
            "meta shift LEFT", DefaultEditorKit.selectionBeginLineAction,
            "meta shift RIGHT", DefaultEditorKit.selectionEndLineAction,
    };

    public static void install(UIDefaults defaults) {
        WindowsKeybindings.bind(defaults, TEXT_BINDINGS);
    }
}
