package de.lanteno.ui.keys;

/**
 * A way of invoking an action from the keyboard, bound to an action name in a {@link ShortcutTable}.
 */
public interface Shortcut {
}
