/*
 * Blocks chosen keystrokes on Swing components by binding them in an input map to an action
 * registered under the name disabled. Each method first puts Actions.DISABLED into the component's
 * action map and then binds every keystroke in its array to that name, so both maps must use the
 * same key. Tables and scroll panes use the map that applies while the component is an ancestor of
 * the focused one. The thumbnail list uses its own focused map.
 */
package de.lanteno.mediatool.util;

import de.lanteno.mediatool.filter.ThumbnailList;
import de.lanteno.swing.plaf.dark.CommonKeyStrokes;
import de.lanteno.ui.action.Actions;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeystrokeBlocker {

    private static final Logger log = LoggerFactory.getLogger(KeystrokeBlocker.class);

    /**
     * Covers the platform copy, paste and cut shortcuts and the dedicated COPY, PASTE and CUT
     * keys. It also covers horizontal arrows with their modifiers, home, end, modified page keys,
     * tab and space.
     */
    private static final String[] TABLE_KEYSTROKES = new String[]{
            CommonKeyStrokes.getCopyKeyStroke(),
            CommonKeyStrokes.getPasteKeyStroke(),
            CommonKeyStrokes.getCutKeyStroke(),
            "COPY",
            "PASTE",
            "CUT",
            // selection
            "RIGHT",
            "KP_RIGHT",
            "shift RIGHT",
            "shift KP_RIGHT",
            "ctrl shift RIGHT",
            "ctrl shift KP_RIGHT",
            "ctrl RIGHT",
            "ctrl KP_RIGHT",
            "LEFT",
            "KP_LEFT",
            "shift LEFT",
            "shift KP_LEFT",
            "ctrl shift LEFT",
            "ctrl shift KP_LEFT",
            "ctrl LEFT",
            "ctrl KP_LEFT",
            "HOME",
            "shift HOME",
            "END",
            "shift END",
            "ctrl shift PAGE_UP",
            "ctrl PAGE_UP",
            "ctrl shift PAGE_DOWN",
            "ctrl PAGE_DOWN",
            "TAB",
            "shift TAB",
            "SPACE"};

    /**
     * Only horizontal arrows and space, so vertical scrolling keys keep working in the pane.
     */
    private static final String[] SCROLL_KEYSTROKES = new String[]{
            "RIGHT",
            "KP_RIGHT",
            "LEFT",
            "KP_LEFT",
            "SPACE"};

    /**
     * Only paste and cut are blocked on the list, and copy stays active.
     */
    private static final String[] TEXT_KEYSTROKES = new String[]{
            CommonKeyStrokes.getPasteKeyStroke(),
            CommonKeyStrokes.getCutKeyStroke()};

    public static void disableTableKeys(JTable table) {
        table.getActionMap().put("disabled", Actions.DISABLED);

        InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        for (String keyStroke : TABLE_KEYSTROKES) {
            log.debug("Disabling keystroke {} on {}", keyStroke, table);
            inputMap.put(KeyStroke.getKeyStroke(keyStroke), "disabled");
        }
    }

    public static void disableScrollKeys(JScrollPane scrollPane) {
        scrollPane.getActionMap().put("disabled", Actions.DISABLED);

        InputMap inputMap = scrollPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        for (String keyStroke : SCROLL_KEYSTROKES) {
            log.debug("Disabling keystroke {} on {}", keyStroke, scrollPane);
            inputMap.put(KeyStroke.getKeyStroke(keyStroke), "disabled");
        }
    }

    public static void disableTextKeys(ThumbnailList filterList) {
        filterList.getActionMap().put("disabled", Actions.DISABLED);

        // WHEN_FOCUSED selects the list's own map, so the block applies only while the list itself
        // has focus.
        InputMap inputMap = filterList.getInputMap(JComponent.WHEN_FOCUSED);

        for (String keyStroke : TEXT_KEYSTROKES) {
            log.debug("Disabling keystroke {} on {}", keyStroke, filterList);
            inputMap.put(KeyStroke.getKeyStroke(keyStroke), "disabled");
        }
    }
}
