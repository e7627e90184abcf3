/*
 * Width choices taken by the text-field bind methods of ControlBindingBuilder.
 */
package de.lanteno.swing.form;

public enum WidthSize {
    S,
    M,
    L,
    FULL,
    FLEX
}
