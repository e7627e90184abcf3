/*
 * ToggleAction for the navigator: each toggle passes the new shown flag straight to
 * MainWindow.setNavigationCollapsed.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.MainWindow;
import de.lanteno.mediatool.Resources;

class NavigatorToggleAction extends ToggleAction {
    private final MainWindow navigator;

    NavigatorToggleAction(MainWindow navigator) {
        super(Resources.getText("Navigator"));
        this.navigator = navigator;
    }

    @Override
    protected void applyVisibility(boolean shown) {
        navigator.setNavigationCollapsed(shown);
    }
}
