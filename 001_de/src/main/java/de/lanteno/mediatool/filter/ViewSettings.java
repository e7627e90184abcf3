package de.lanteno.mediatool.filter;

import javax.swing.SortOrder;

/**
 * Holder for view state with no checks: every setter stores its argument as given, null included.
 * A field that was never set reads as null, 0 or false. Nothing here ties sortKey, sortOrder and
 * sortIndex together.
 */
final class ViewSettings {
  private ViewMode viewMode;
  
  private String sortKey;
  private SortOrder sortOrder;
  private int sortIndex;
  
  private boolean showAdjustments;
  private boolean showSorting;
  private boolean showQuickFilters;
  
  private String filterText;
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

  int getSortIndex() {
    return sortIndex;
  }

  void setSortIndex(int sortIndex) {
    this.sortIndex = sortIndex;
  }

  boolean isShowAdjustments() {
    return showAdjustments;
  }

  void setShowAdjustments(boolean showAdjustments) {
    this.showAdjustments = showAdjustments;
  }

  boolean isShowSorting() {
    return showSorting;
  }

  void setShowSorting(boolean showSorting) {
    this.showSorting = showSorting;
  }

  boolean isShowQuickFilters() {
    return showQuickFilters;
  }

  void setShowQuickFilters(boolean showQuickFilters) {
    this.showQuickFilters = showQuickFilters;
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
