/*
 * Chooses which half createSideShape rounds; BOTH rounds the whole outline.
 */
package de.lanteno.swing.button;

public enum Side {
        LEFT,
        RIGHT,
        BOTH
    }
