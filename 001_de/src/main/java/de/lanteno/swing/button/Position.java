/*
 * Three ordered positions, FIRST, MIDDLE and LAST, with no added behaviour.
 */
package de.lanteno.swing.button;

public enum Position {
    FIRST, MIDDLE, LAST
}
