/*
 * Supplies the player's keyboard shortcuts as an alternating table of keystroke strings and action
 * labels, the pairwise layout that LookAndFeel.loadKeyBindings reads. An instance is an InputMap
 * preloaded with this table, and the dialog loads the same table into its window-wide map. A key
 * has an effect only if its label is also a key in the action map installed next to it.
 */
package de.lanteno.mediatool.actions2;

import javax.swing.InputMap;
import javax.swing.LookAndFeel;

public class KeyBindings extends InputMap {

    public KeyBindings() {
        // getKeyBindings is static so that both this constructor and the dialog can use it without
        // an instance.
        LookAndFeel.loadKeyBindings(this, getKeyBindings());
    }

    /** keyboard mapping */
    public static Object[] getKeyBindings() {
        // Some actions have several keys: SPACE and K both pause or resume, L and shift RIGHT both
        // map to PLUS_5S, and J and shift LEFT both map to MINUS_5S. If a keystroke were listed
        // twice, the input map would keep only the later entry.
        return new String[] {
                // marking and clearing
                "I", ShortcutAction.SET_IN_POINT.getLabel(),
                "O", ShortcutAction.SET_OUT_POINT.getLabel(),
                "S", ShortcutAction.CREATE_OR_EDIT_SUBCLIP.getLabel(),
                "alt S", ShortcutAction.CLEAR_SUBCLIP.getLabel(),
                "M", ShortcutAction.CREATE_OR_EDIT_MARKER.getLabel(),
                "alt M", ShortcutAction.CLEAR_MARKER.getLabel(),
            
                // navigation
                "DOWN", ShortcutAction.NEXT_KNOWN_POINT.getLabel(),
                "UP", ShortcutAction.PREVIOUS_KNOWN_POINT.getLabel(),
                "shift RIGHT", ShortcutAction.PLUS_5S.getLabel(), 
                "shift LEFT", ShortcutAction.MINUS_5S.getLabel(),
            
                "meta shift E", ShortcutAction.EXPORT_STILL_FRAME.getLabel(),
            
                // playback
                "SPACE", ShortcutAction.PAUSE_RESUME.getLabel(),
                "K", ShortcutAction.PAUSE_RESUME.getLabel(),
                "L", ShortcutAction.PLUS_5S.getLabel(),
                "J", ShortcutAction.MINUS_5S.getLabel(),
                "alt SPACE", ShortcutAction.PLAY_IN_TO_OUT.getLabel(),
                "meta L", ShortcutAction.TOGGLE_LOOP_MODE.getLabel(),
                "LEFT", ShortcutAction.STEP_BACKWARD.getLabel(),
                "RIGHT", ShortcutAction.STEP_FORWARD.getLabel(),
                
                "meta F", ShortcutAction.TOGGLE_FULL_SCREEN.getLabel(),
                "ESCAPE", ShortcutAction.EXIT_FULL_SCREEN.getLabel(),
                
                "meta I", ShortcutAction.GET_INFO.getLabel()
        };
    }

}
