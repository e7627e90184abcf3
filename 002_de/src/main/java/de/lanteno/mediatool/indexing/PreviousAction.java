/*
 * Moves the browser back to the previous detail item. It is enabled only in detail view mode.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.browse.BrowserPanel;
import de.lanteno.mediatool.browse.ViewMode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class PreviousAction extends AbstractAction {

    final ViewMenu owner;

    PreviousAction(ViewMenu owner) {
        this.owner = owner;
    }
    
    public void actionPerformed(ActionEvent e) {
        final BrowserPanel browser = owner.viewState.getBrowser();
        // The view state may report no browser, and then the action does nothing.
        if (browser != null) {
            browser.showPreviousDetail();
        }
    }

    @Override
    public boolean isEnabled() {
        return owner.viewState.getViewMode() == ViewMode.DETAIL;
    }
}
