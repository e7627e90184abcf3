/*
 * Plain mutable holder for the view settings of a browse panel: view mode, selected item, search
 * query, sort column and order, three display switches, and tag and name filters. Setters store
 * values as given with no checks, and nothing here is synchronized.
 */
package de.lanteno.mediatool.browse;

import javax.swing.SortOrder;

/**
 * Holds the view settings of a BrowsePanel.
 */
final class BrowseState {
	/**
	 * Object fields start null and must be set before use; sortColumn starts at 0 and the three
	 * switches start false, so an unset state reads as column 0 with every switch off.
	 */
	private ViewMode viewMode;
	private ViewItem selected;
	private String query;
	private SortOrder sortOrder;
	private int sortColumn;
	private boolean showHidden;
	private boolean flatten;
	private boolean autoRefresh;
	private String tagFilter;
	private String nameFilter;


	public ViewMode getViewMode() {
		return viewMode;
	}

	public void setViewMode(ViewMode viewMode) {
		this.viewMode = viewMode;
	}

	public ViewItem getSelected() {
		return selected;
	}

	public void setSelected(ViewItem selected) {
		this.selected = selected;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public SortOrder getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	public int getSortColumn() {
		return sortColumn;
	}

	public void setSortColumn(int sortColumn) {
		this.sortColumn = sortColumn;
	}

	public boolean isShowHidden() {
		return showHidden;
	}

	public void setShowHidden(boolean showHidden) {
		this.showHidden = showHidden;
	}

	public boolean isFlatten() {
		return flatten;
	}

	public void setFlatten(boolean flatten) {
		this.flatten = flatten;
	}

	public boolean isAutoRefresh() {
		return autoRefresh;
	}

	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	public String getTagFilter() {
		return tagFilter;
	}

	public void setTagFilter(String tagFilter) {
		this.tagFilter = tagFilter;
	}

	public String getNameFilter() {
		return nameFilter;
	}

	public void setNameFilter(String nameFilter) {
		this.nameFilter = nameFilter;
	}
}
