package de.lanteno.mediatool.filter;

/**
 * Callback registered through ItemListController.setListener, given the toggle state.
 */
public interface ToggleListener {
    void onToggle(boolean toggled);
}
