/*
 * Holds a mutable snapshot of a browse view's settings through plain getters and setters: view
 * mode, sort column and order, selected index, which sections are shown, and the two filter
 * strings. No setter checks or transforms its argument, so nulls and any int pass straight
 * through, and every field keeps the Java default until it is set.
 */
package de.lanteno.mediatool.browse;

import javax.swing.SortOrder;

final class BrowseState {

    private ViewMode viewMode;
    private String sortColumn;
    private SortOrder sortOrder;
    /**
     * Starts at 0 and is never bounds-checked here, so a reader must validate it against the
     * current item count.
     */
    private int selectedIndex;
    private boolean adjustmentsVisible;
    private boolean filtersVisible;
    private boolean quickFiltersVisible;
    /**
     * Starts null, as does quickFilterText, so readers must allow for null until a setter has run.
     */
    private String filterText;
    private String quickFilterText;

    ViewMode getViewMode() {
        return viewMode;
    }

    void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    String getSortColumn() {
        return sortColumn;
    }

    void setSortColumn(String sortColumn) {
        this.sortColumn = sortColumn;
    }

    SortOrder getSortOrder() {
        return sortOrder;
    }

    void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    int getSelectedIndex() {
        return selectedIndex;
    }

    void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    boolean isAdjustmentsVisible() {
        return adjustmentsVisible;
    }

    void setAdjustmentsVisible(boolean adjustmentsVisible) {
        this.adjustmentsVisible = adjustmentsVisible;
    }

    boolean isFiltersVisible() {
        return filtersVisible;
    }

    void setFiltersVisible(boolean filtersVisible) {
        this.filtersVisible = filtersVisible;
    }

    boolean isQuickFiltersVisible() {
        return quickFiltersVisible;
    }

    void setQuickFiltersVisible(boolean quickFiltersVisible) {
        this.quickFiltersVisible = quickFiltersVisible;
    }

    String getFilterText() {
        return filterText;
    }

    void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    String getQuickFilterText() {
        return quickFilterText;
    }

    void setQuickFilterText(String quickFilterText) {
        this.quickFilterText = quickFilterText;
    }
}
