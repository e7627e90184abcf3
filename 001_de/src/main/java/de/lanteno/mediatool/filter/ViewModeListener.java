package de.lanteno.mediatool.filter;

/**
 * Callback that receives the previous and the new ViewMode.
 */
public interface ViewModeListener {
  
  void viewModeChanged(ViewMode oldMode, ViewMode newMode);
  
}
