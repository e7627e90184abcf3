/*
 * Menu action that steps the browser to the previous or next item and is enabled only while the
 * browser shows the detail view. The constructor sets the first enabled state and registers a
 * NavigationStateListener that rechecks it on every view-mode change.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowsePanel;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.filter.ViewMode;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class BrowserNavigationAction extends BaseAction {
    private final BrowserView browser;
    private final boolean next;

    BrowserNavigationAction(BrowserView browser, boolean next) {
        super(labelFor(next));
        this.browser = browser;
        this.next = next;
        // The listener only reacts to later changes, so the starting state has to be set here.
        setEnabled(isDetailView());
        browser.addBrowserListener(new NavigationStateListener(this));
    }
    
    private static String labelFor(boolean next) {
        return Resources.getText("Actions." + (next ? "Next" : "Previous"));
    }
    
    final boolean isDetailView() {
        return browser.getViewMode() == ViewMode.DETAIL;
    }
    
    @Override
    public void actionPerformed(ActionEvent event) {
        final BrowsePanel panel = browser.getPanel();
        // With no panel there is nothing to step through, so the action does nothing.
        if (panel != null) {
            if (next) {
                panel.nextItemIfDetail();
            } else {
                panel.previousItemIfDetail();
            }
        }
    }
}
