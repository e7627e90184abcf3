/*
 * Hides the button in DETAIL view mode and shows it in every other mode, updating on each view
 * mode change.
 */
package de.lanteno.mediatool;

import de.lanteno.mediatool.browse.ViewMode;
import de.lanteno.mediatool.browse.ViewModeListener;

import javax.swing.JButton;

class ViewModeButtonBinding implements ViewModeListener {
    final JButton button;

    ViewModeButtonBinding(MainWindow mainWindow, JButton button1) {
        button = button1;
    }

    @Override
    public void viewModeChanged(ViewMode oldMode, ViewMode newMode) {
        button.setVisible(ViewMode.DETAIL != newMode);
    }
}
