/*
 * Action that switches the browser to one view mode. Its selected state shows whether that mode is
 * the current one: the constructor sets it, and a ViewModeStateListener updates it on every mode
 * change.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.filter.ViewMode;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class ViewModeAction extends BaseAction {
    private final BrowserView browser;
    private final ViewMode mode;

    ViewModeAction(BrowserView browser, ViewMode mode) {
        super(labelFor(mode));
        this.browser = browser;
        this.mode = mode;
        setSelected(isActive());
        browser.addBrowserListener(new ViewModeStateListener(this));
    }
    
    private static String labelFor(ViewMode mode) {
        switch (mode) {
        case GRID:
            return Resources.getText("View.Actions.ToggleViewMode.AsGrid");
        case LIST:
            return Resources.getText("View.Actions.ToggleViewMode.AsList");
        // Any mode other than GRID or LIST, DETAIL included, gets the detail label.
        default:
            return Resources.getText("View.Actions.ToggleViewMode.AsDetail");
        }
    }
    
    final boolean isActive() {
        return browser.getViewMode() == mode;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Choosing the action while its mode is already active just sets that same mode again.
        browser.setViewMode(mode);
    }
}
