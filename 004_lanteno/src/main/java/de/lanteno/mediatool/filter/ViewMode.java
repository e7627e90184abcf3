/*
 * The three layouts a browser can show its items in: grid, list or detail.
 */
package de.lanteno.mediatool.filter;

public enum ViewMode {

    GRID,
    LIST,
    DETAIL

}
