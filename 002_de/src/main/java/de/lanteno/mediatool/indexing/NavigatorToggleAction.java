/*
 * Toggle action behind the View menu's navigator item; it shows or hides the main window's sidebar
 * to match the new toggle state.
 */
package de.lanteno.mediatool.indexing;

import javax.swing.JMenuItem;

final class NavigatorToggleAction extends ToggleVisibilityAction {

    final ViewMenu owner;

    NavigatorToggleAction(ViewMenu owner, JMenuItem b, String title) {
        super(owner, b, title);
        this.owner = owner;
    }

    @Override
    protected void onToggled(boolean newState) {
        owner.navigation.setSidebarVisible(newState);
    }
}
