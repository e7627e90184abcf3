package de.lanteno.mediatool.filter;

/**
 * Callback registered through ItemListController.addToggleListener, given the toggle state.
 */
public interface ToggleListener {
    void onToggle(boolean toggled);
}
