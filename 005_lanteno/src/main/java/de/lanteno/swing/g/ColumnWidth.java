/*
 * Width choices taken by the text-field Size methods of CheckBoxRowBuilder.
 */
package de.lanteno.swing.g;

public enum ColumnWidth {
    S, M, L, FULL, FLEX
}
