/*
 * Shows the status bar's reload button in every browse view mode except detail.
 */
package de.lanteno.mediatool;

import de.lanteno.mediatool.filter.BrowseViewAdapter;
import de.lanteno.mediatool.filter.ViewMode;

import javax.swing.JButton;

class DetailButtonListener extends BrowseViewAdapter {
    final JButton button;
    final MainWindow owner;

    DetailButtonListener(MainWindow owner, JButton button) {
        this.owner = owner;
        this.button = button;
    }

    @Override
    public void viewModeChanged(ViewMode oldValue, ViewMode newValue) {
        // Only fires on a change, so MainWindow sets the button's first visibility itself.
        button.setVisible(newValue != ViewMode.DETAIL);
    }
}
