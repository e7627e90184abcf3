package de.lanteno.mediatool.filter;

/**
 * Has a single method, so a lambda can serve as a listener.
 */
public interface ViewModeListener {

    /**
     * Notifies listeners of the change of the view mode.
     *
     * @param previousViewMode the view mode that was active before the change
     * @param newViewMode the newly active view mode
     */
    void viewModeChanged(ViewMode previousViewMode, ViewMode newViewMode);

}
