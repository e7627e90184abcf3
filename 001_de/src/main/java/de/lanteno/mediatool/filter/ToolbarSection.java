package de.lanteno.mediatool.filter;

/**
 * Five toolbar section constants; nothing here gives them behavior.
 */
enum ToolbarSection {
  VIEW_MODE,
  ADJUSTMENTS,
  SORTING,
  QUICKFILTERS,
  FILTERS;
}
