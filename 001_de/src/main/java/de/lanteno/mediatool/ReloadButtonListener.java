/*
 * Hides the status bar button while the browser is in detail mode and shows it in every other
 * mode, matching the initial visibility MainWindow sets when it builds the button.
 */
package de.lanteno.mediatool;

import de.lanteno.mediatool.filter.BrowserListenerAdapter;
import de.lanteno.mediatool.filter.ViewMode;

import javax.swing.JButton;

class ReloadButtonListener extends BrowserListenerAdapter {

    final JButton button;
    final MainWindow mainWindow;

    ReloadButtonListener(MainWindow mainWindow, JButton button) {
        this.mainWindow = mainWindow;
        this.button = button;
    }

    @Override
    public void onViewModeChanged(ViewMode oldMode, ViewMode newMode) {
        this.button.setVisible(newMode != ViewMode.DETAIL);
    }
}
