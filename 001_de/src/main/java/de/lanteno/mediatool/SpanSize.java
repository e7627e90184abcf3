/*
 * Cell widths for FormPanel: S, M and L span 2, 4 and 6 columns.
 */
package de.lanteno.mediatool;

public enum SpanSize {
    S, M, L, FULL, FLEX;
}
