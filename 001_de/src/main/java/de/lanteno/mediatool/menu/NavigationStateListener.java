/*
 * Browser listener that keeps a BrowserNavigationAction's enabled state in step with the view
 * mode, asking the action itself rather than using the values passed in.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.filter.BrowserListenerAdapter;
import de.lanteno.mediatool.filter.ViewMode;

class NavigationStateListener extends BrowserListenerAdapter {
    final BrowserNavigationAction action;

    NavigationStateListener(BrowserNavigationAction action) {
        this.action = action;
    }

    @Override
    public void onViewModeChanged(ViewMode oldValue, ViewMode newValue) {
        action.setEnabled(action.isDetailView());
    }
}
