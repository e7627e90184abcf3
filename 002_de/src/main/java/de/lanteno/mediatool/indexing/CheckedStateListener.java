package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.browse.NoOpBrowseStateListener;
import de.lanteno.mediatool.browse.ViewMode;

import javax.swing.JCheckBoxMenuItem;

/**
 * Keeps one view-mode check box in step with the browse state: of the listener callbacks only
 * view-mode changes are handled, ticking the box exactly when the new mode is the one this box
 * stands for.
 */
class CheckedStateListener extends NoOpBrowseStateListener {
    final JCheckBoxMenuItem checkBox;
    final ViewMode value;
    final ViewMenu owner;

    CheckedStateListener(ViewMenu owner, JCheckBoxMenuItem checkBox, ViewMode value) {
        this.owner = owner;
        this.checkBox = checkBox;
        this.value = value;
    }

    @Override
    public void onViewModeChanged(ViewMode oldMode, ViewMode newMode) {
        checkBox.setSelected(newMode == value);
    }
}
