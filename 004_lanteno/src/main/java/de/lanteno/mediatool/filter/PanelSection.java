package de.lanteno.mediatool.filter;

/**
 * Defines the sections in the quickfilter panel.
 */
enum PanelSection {

    VIEW_MODE,
    ADJUSTMENTS,
    SORTING,
    QUICKFILTERS,
    FILTERS

}
