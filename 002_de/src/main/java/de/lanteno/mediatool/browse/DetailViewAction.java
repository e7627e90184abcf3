/*
 * Switches the browser to DETAIL mode and moves focus to the active view, reporting itself enabled
 * only when at least one item is selected.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DetailViewAction extends AbstractAction {
    final BrowsePanel browser;

    DetailViewAction(BrowsePanel browser) {
        super();
        this.browser = browser;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        browser.setViewMode(ViewMode.DETAIL);
        browser.focusActiveView();
    }

    @Override
    public boolean isEnabled() {
        return !browser.selection().isEmpty();
    }
}
