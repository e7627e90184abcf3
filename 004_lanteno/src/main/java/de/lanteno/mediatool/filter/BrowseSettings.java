/*
 * Plain holder for the browser state that can be remembered: view mode, sort key and direction,
 * thumbnail size, which panels are shown, and the texts of the filter and search fields. Every
 * field starts at its Java default (null, 0 or false) until its setter is called. No setter checks
 * or converts its value, so code restoring these settings has to handle nulls and unset numbers
 * itself.
 */
package de.lanteno.mediatool.filter;

import javax.swing.SortOrder;

/**
 * Common settings of a browser that can be remembered.
 */
final class BrowseSettings {

    private ViewMode viewMode;
    private String sortKey;
    /**
     * Sort direction is stored both here and in sortDescending; nothing in this class keeps the
     * two in step.
     */
    private SortOrder sortOrder;
    /**
     * No range is enforced, and the value stays 0 until it is set.
     */
    private int thumbnailSize;
    private boolean showAdjustments;
    private boolean sortDescending;
    private boolean showFilters;
    // the contents of the filter text field
    private String filterText;
    // the contents of the search text field
    private String searchText;

    ViewMode getViewMode() {
        return viewMode;
    }

    void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    String getSortKey() {
        return sortKey;
    }

    void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    SortOrder getSortOrder() {
        return sortOrder;
    }

    void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    int getThumbnailSize() {
        return thumbnailSize;
    }

    void setThumbnailSize(int thumbnailSize) {
        this.thumbnailSize = thumbnailSize;
    }

    boolean isShowAdjustments() {
        return showAdjustments;
    }

    void setShowAdjustments(boolean showAdjustments) {
        this.showAdjustments = showAdjustments;
    }

    boolean isSortDescending() {
        return sortDescending;
    }

    void setSortDescending(boolean sortDescending) {
        this.sortDescending = sortDescending;
    }

    boolean isShowFilters() {
        return showFilters;
    }

    void setShowFilters(boolean showFilters) {
        this.showFilters = showFilters;
    }

    String getFilterText() {
        return filterText;
    }

    void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    String getSearchText() {
        return searchText;
    }

    void setSearchText(String searchText) {
        this.searchText = searchText;
    }
}
