/*
 * Input map tied to one component that binds every KeyAction key stroke to the constant's name.
 */
package de.lanteno.uicatalog;

import javax.swing.ComponentInputMap;
import javax.swing.JComponent;
import javax.swing.LookAndFeel;

class KeyInputMap extends ComponentInputMap {
    public KeyInputMap(JComponent x) {
        super(x);
        LookAndFeel.loadKeyBindings(this, createKeyBindings());
    }

    /**
     * Builds the flat stroke/action array loadKeyBindings expects, e.g. SHIFT_RIGHT gives "shift
     * RIGHT","SHIFT_RIGHT"; 16 constants give length 32.
     */
    public static Object[] createKeyBindings() {
        String[] keyBindings = new String[KeyAction.values().length * 2];
        int i = 0;
        for (KeyAction action : KeyAction.values()) {
            keyBindings[i] = action.label;
            keyBindings[i + 1] = action.name();
            i += 2;
        }
        return keyBindings;
    }
}
