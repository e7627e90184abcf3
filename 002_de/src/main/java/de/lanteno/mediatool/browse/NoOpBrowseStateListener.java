/*
 * Empty implementations, so subclasses override only the callbacks they need.
 */
package de.lanteno.mediatool.browse;

public class NoOpBrowseStateListener implements BrowseStateListener {

  @Override
  public void onViewModeChanged(ViewMode oldMode, ViewMode newMode) {
  }

  @Override
  public void refresh() {
  }

}
