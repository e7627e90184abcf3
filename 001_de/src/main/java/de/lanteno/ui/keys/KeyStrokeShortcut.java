/*
 * A value object around a non-null KeyStroke. Equality, hash and text all come from the stroke, so
 * two instances for the same stroke count as one in the duplicate checks of the tables and the
 * registry.
 */
package de.lanteno.ui.keys;

import java.util.Objects;

import javax.swing.KeyStroke;

/**
 * A shortcut of one key stroke.
 */
public final class KeyStrokeShortcut implements Shortcut {

    private final KeyStroke keyStroke;

    public KeyStrokeShortcut(KeyStroke keyStroke) {
        this.keyStroke = Objects.requireNonNull(keyStroke, "keyStroke");
    }

    public KeyStroke keyStroke() {
        return keyStroke;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KeyStrokeShortcut && keyStroke.equals(((KeyStrokeShortcut) o).keyStroke);
    }

    @Override
    public int hashCode() {
        return keyStroke.hashCode();
    }

    @Override
    public String toString() {
        return keyStroke.toString();
    }
}
