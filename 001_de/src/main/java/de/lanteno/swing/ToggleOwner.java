package de.lanteno.swing;

/**
 * Something with a visibility flag and an ease flag that a {@link ToggleAction} switches.
 */
abstract class ToggleOwner {

    boolean visible;

    boolean ease;

    abstract void setVisible(boolean visible);

    abstract void setEase(boolean ease);
}
