/*
 * Copies the current panel's selection into the shared selection holder whenever the manager
 * refreshes its listeners, using an empty selection when no panel is shown.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing2.ListSelection;
import de.lanteno.swing2.Selection;

class SelectionSyncListener extends NoOpBrowseStateListener {

    /**
     * One empty instance is reused, so the holder is never given null.
     */
    private final Selection<ViewItem> emptySelection = new ListSelection<>();
    final BrowseManager manager;

    SelectionSyncListener(final BrowseManager manager) {
        this.manager = manager;
    }

    @Override
    public void refresh() {
        Selection selection = null;
        if (manager.currentPanel != null) {
            selection = manager.currentPanel.selection();
        }
        manager.selectionHolder.setSelection(selection == null ? emptySelection : selection);
    }
}
