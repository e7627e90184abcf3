/*
 * Holds one shared layout constant, a default spacing of 37.
 */
package de.lanteno.mediatool;

public final class LayoutDefaults {
    public static final int DEFAULT_SPACING = 37;
}
