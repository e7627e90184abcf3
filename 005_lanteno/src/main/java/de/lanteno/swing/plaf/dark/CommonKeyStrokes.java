/*
 * Maps common editing actions to key stroke text. Each call asks Platform.isMac() and picks the
 * Mac form or the form used on every other platform. The strings use a modifier-then-key form such
 * as "meta C", with meta on Mac and control elsewhere. The primary and secondary arrays come from
 * the two keybinding classes.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.process.Platform;

public class CommonKeyStrokes {
    
    /**
     * Returns the static array field itself, with no copy, so a caller that writes into it changes
     * what every later caller sees.
     */
    public static String[] getPrimaryKeyStrokes() {
        if (Platform.isMac()) {
            return MacKeybindings.PRIMARY_KEY_STROKES;
        } else {
            return WindowsKeybindings.PRIMARY_KEY_STROKES;
        }
    }
    
    public static String[] getSecondaryKeyStrokes() {
        if (Platform.isMac()) {
            return MacKeybindings.SECONDARY_KEY_STROKES;
        } else {
            return WindowsKeybindings.SECONDARY_KEY_STROKES;
        }
    }

    public static String getCopyKeyStroke() {
        if (Platform.isMac()) {
            return "meta C";
        } else {
            return "control C";
        }
    }

    public static String getCutKeyStroke() {
        if (Platform.isMac()) {
            return "meta X";
        } else {
            return "control X";
        }
    }

    public static String getPasteKeyStroke() {
        if (Platform.isMac()) {
            return "meta V";
        } else {
            return "control V";
        }
    }

    /**
     * Redo is the undo stroke plus shift on both platforms.
     */
    public static String getRedoKeyStroke() {
        if (Platform.isMac()) {
            return "meta shift Z";
        } else {
            return "control shift Z";
        }
    }

    public static String getUndoKeyStroke() {
        if (Platform.isMac()) {
            return "meta Z";
        } else {
            return "control Z";
        }
    }

    public static String getSelectAllKeyStroke() {
        if (Platform.isMac()) {
            return "meta A";
        } else {
            return "control A";
        }
    }

    public static String getRenameKeyStroke() {
        if (Platform.isMac()) {
            return "F2";
        } else {
            return "F2";
        }
    }
    
}
