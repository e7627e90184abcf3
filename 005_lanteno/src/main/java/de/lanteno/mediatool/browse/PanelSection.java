/*
 * Names the browse panel's sections: view mode, adjustments, sorting, quick filters and filters.
 */
package de.lanteno.mediatool.browse;

enum PanelSection {

    VIEW_MODE,
    ADJUSTMENTS,
    SORTING,
    QUICKFILTERS,
    FILTERS;
}
