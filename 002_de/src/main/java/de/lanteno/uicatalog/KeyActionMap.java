/*
 * One TextSetterAction per KeyAction, keyed by enum name, the action key KeyInputMap uses.
 */
package de.lanteno.uicatalog;

import javax.swing.ActionMap;
import javax.swing.JLabel;

class KeyActionMap extends ActionMap {
    public KeyActionMap(JLabel l) {
        for (KeyAction action : KeyAction.values()) {
            put(action.name(), new TextSetterAction(this, l, action.label));
        }
    }
}
