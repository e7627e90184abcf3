/*
 * Callbacks fired when the view mode changes and when listeners should refresh.
 */
package de.lanteno.mediatool.browse;

public interface BrowseStateListener {
  
  void onViewModeChanged(ViewMode oldMode, ViewMode newMode);

  void refresh();
}
