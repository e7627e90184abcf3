/*
 * Silences keyboard shortcuts on Swing components. Each method registers Actions.NO_OP under the
 * action key "disabled", then maps every keystroke from its fixed list to that key. Tables and
 * scroll panes are overridden in the map used while they or a descendant has focus. Editors are
 * overridden only while they hold focus themselves.
 */
package de.lanteno.mediatool.util;

import de.lanteno.mediatool.filter.EditorPanel;
import de.lanteno.swing.plaf.dark.CommonKeyStrokes;
import de.lanteno.ui.actions.Actions;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStrokeDisabler {

    private static final Logger logger = LoggerFactory.getLogger(KeyStrokeDisabler.class);

    /**
     * The entries use the text form read by KeyStroke.getKeyStroke: three keystrokes from
     * CommonKeyStrokes, clipboard keys, horizontal arrows with shift and ctrl variants, home and
     * end, ctrl page up and down, tab and space.
     */
    private static final String[] tableKeys = {
            CommonKeyStrokes.tableKeyStroke(), CommonKeyStrokes.editorKeyStroke(),
            CommonKeyStrokes.alternateEditorKeyStroke(), "COPY", "PASTE", "CUT",
            "RIGHT", "KP_RIGHT",
            "shift RIGHT", "shift KP_RIGHT",
            "ctrl shift RIGHT", "ctrl shift KP_RIGHT",
            "ctrl RIGHT", "ctrl KP_RIGHT",
            "LEFT", "KP_LEFT",
            "shift LEFT", "shift KP_LEFT",
            "ctrl shift LEFT", "ctrl shift KP_LEFT",
            "ctrl LEFT", "ctrl KP_LEFT",
            "HOME", "shift HOME",
            "END", "shift END",
            "ctrl shift PAGE_UP", "ctrl PAGE_UP",
            "ctrl shift PAGE_DOWN", "ctrl PAGE_DOWN",
            "TAB", "shift TAB",
            "SPACE"
    };

    /**
     * Only the horizontal arrows and space are silenced; up, down and the page keys are left
     * alone.
     */
    private static final String[] scrollKeys = {
            "RIGHT", "KP_RIGHT",
            "LEFT", "KP_LEFT",
            "SPACE"
    };

    /**
     * Only the two editor keystrokes from CommonKeyStrokes.
     */
    private final static String[] editorKeys = {
            CommonKeyStrokes.editorKeyStroke(), CommonKeyStrokes.alternateEditorKeyStroke()
    };


    // Tables

    public static void disableTableKeys(JTable table) {
        // Registered before the input map entries so that every remapped keystroke resolves to
        // this no-op instead of the key's previous action.
        table.getActionMap().put("disabled", Actions.NO_OP);
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT covers the table and any focused child, such as a
        // cell editor.
        InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        for (String key : tableKeys) {
            logger.debug("Disabling keystroke {} on {}", key, table);
            KeyStroke stroke = KeyStroke.getKeyStroke(key);
            // Writing into the component's own input map overrides that keystroke without changing
            // the parent map that the look and feel installed.
            inputMap.put(stroke, "disabled");
        }
    }

    // Scroll panes

    public static void disableScrollKeys(JScrollPane pane) {
        // Same scheme as for tables, using the shorter scroll key list.
        pane.getActionMap().put("disabled", Actions.NO_OP);
        InputMap inputMap = pane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        for (String key : scrollKeys) {
            logger.debug("Disabling keystroke {} on {}", key, pane);
            KeyStroke stroke = KeyStroke.getKeyStroke(key);
            inputMap.put(stroke, "disabled");
        }
    }

    // Editors

    public static void disableEditorKeys(EditorPanel editor) {
        editor.getActionMap().put("disabled", Actions.NO_OP);
        // WHEN_FOCUSED limits the override to times when the editor panel itself holds focus; a
        // focused child of the editor keeps these keystrokes.
        InputMap inputMap = editor.getInputMap(JComponent.WHEN_FOCUSED);
        for (String key : editorKeys) {
            logger.debug("Disabling keystroke {} on {}", key, editor);
            KeyStroke stroke = KeyStroke.getKeyStroke(key);
            inputMap.put(stroke, "disabled");
        }
    }

}
