package de.lanteno.mediatool.filter;

/**
 * Receives selection changes as old and new ViewMode, scroll positions as x and y, and general
 * changes.
 */
public interface BrowserListener {

    void onSelectionChanged(ViewMode oldMode, ViewMode newMode);

    void onScrollChanged(int x, int y);

    void onChanged();
}
