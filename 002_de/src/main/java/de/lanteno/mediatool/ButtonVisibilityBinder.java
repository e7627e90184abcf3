/*
 * Shows a button in every view mode except DETAIL, updating it from the view-mode change callback
 * of the browse state listener it extends.
 */
package de.lanteno.mediatool;

import de.lanteno.mediatool.browse.NoOpBrowseStateListener;
import de.lanteno.mediatool.browse.ViewMode;

import javax.swing.JButton;

class ButtonVisibilityBinder extends NoOpBrowseStateListener {

    final MainWindow tool;
    final JButton button;

    ButtonVisibilityBinder(MainWindow tool, JButton button) {
        this.tool = tool;
        this.button = button;
    }

    @Override
    public void onViewModeChanged(ViewMode oldMode, ViewMode newMode) {
        // The old mode is ignored: going from GRID to DETAIL hides the button, and leaving DETAIL
        // shows it again.
        button.setVisible(newMode != ViewMode.DETAIL);
    }

}
