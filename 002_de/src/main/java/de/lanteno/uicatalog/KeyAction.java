/*
 * Key strokes the input sink reacts to; each label is a key-stroke string (modifiers, then key
 * name) that KeyInputMap binds and TextSetterAction displays.
 */
package de.lanteno.uicatalog;

enum KeyAction {
    I("I"),
    O("O"),
    M("M"),
    DOWN("DOWN"),
    UP("UP"),
    SHIFT_RIGHT("shift RIGHT"),
    SHIFT_LEFT("shift LEFT"),
    ALT_M("alt M"),
    S("S"),
    SPACE("SPACE"),
    ALT_SPACE("alt SPACE"),
    META_L("meta L"),
    LEFT("LEFT"),
    RIGHT("RIGHT"),
    ENTER("ENTER"),
    META_I("meta I");

    public final String label;

    private KeyAction(String label) {
        this.label = label;
    }
}
