package de.lanteno.media.components.excel;

/**
 * The layout to use for the exported Excel document.
 */
public enum LayoutType {

    /**
     * Row width 200, text limit 5000.
     */
    SHOTLIST,

    /**
     * Row width 250, text limit 10000.
     */
    CLIPLIST
}
