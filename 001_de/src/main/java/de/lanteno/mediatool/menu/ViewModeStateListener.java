/*
 * Browser listener that resyncs a ViewModeAction's selected state on every view-mode change,
 * asking the action rather than comparing the values passed in.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.filter.BrowserListenerAdapter;
import de.lanteno.mediatool.filter.ViewMode;

class ViewModeStateListener extends BrowserListenerAdapter {
    final ViewModeAction action;

    ViewModeStateListener(ViewModeAction action) {
        this.action = action;
    }

    @Override
    public void onViewModeChanged(ViewMode oldValue, ViewMode newValue) {
        action.setSelected(action.isActive());
    }
}
