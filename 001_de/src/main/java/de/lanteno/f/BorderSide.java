/*
 * The four cell edges that applyBorder turns into border style properties.
 */
package de.lanteno.f;

enum BorderSide {
    TOP,
    BOTTOM,
    LEFT,
    RIGHT;
}
