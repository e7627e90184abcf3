package de.lanteno.swing.form;

/**
 * Minimum height of a form row: S and M keep the height of its components, L gives a tall row
 * (e.g. for an explanation text).
 */
public enum RowHeight {
    S,
    M,
    L
}
