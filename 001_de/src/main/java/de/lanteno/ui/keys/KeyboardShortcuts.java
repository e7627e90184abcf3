package de.lanteno.ui.keys;

import java.util.ArrayList;
import java.util.List;

import javax.swing.KeyStroke;

/**
 * The shortcuts of the actions of the application, looked up by action name. The one instance is
 * a {@link ShortcutRegistry} that the application fills at start.
 */
public abstract class KeyboardShortcuts {

    private static final KeyboardShortcuts INSTANCE = new ShortcutRegistry();

    public static KeyboardShortcuts getInstance() {
        return INSTANCE;
    }

    /** @return the shortcuts bound to the action, empty if none */
    public abstract Shortcut[] shortcuts(String action);

    /** @return the shortcuts of all actions */
    public abstract List<Shortcut> allShortcuts();

    /** @return the key strokes among the action's shortcuts */
    public List<KeyStroke> keyStrokes(String action) {
        List<KeyStroke> strokes = new ArrayList<>();
        for (Shortcut shortcut : shortcuts(action)) {
            if (shortcut instanceof KeyStrokeShortcut) {
                strokes.add(((KeyStrokeShortcut) shortcut).keyStroke());
            }
        }
        return strokes;
    }
}
