package de.lanteno.ui.keys;

import javax.swing.KeyStroke;

/**
 * Parses key strokes written as {@link KeyStroke#getKeyStroke(String)} reads them, e.g.
 * "control shift Z", "ctrl N" or "ESCAPE".
 */
public final class KeyStrokes {

    private KeyStrokes() {
    }

    /**
     * @throws IllegalArgumentException if the text is no key stroke
     */
    public static KeyStrokeShortcut parse(String text) {
        KeyStroke stroke = KeyStroke.getKeyStroke(text);
        if (stroke == null) {
            throw new IllegalArgumentException("Not a key stroke: " + text);
        }
        return new KeyStrokeShortcut(stroke);
    }
}
