package de.lanteno.base;

/**
 * An object that gives its own name for display, such as a tree node's user object.
 */
public interface Displayable {

    String getDisplayName();
}
