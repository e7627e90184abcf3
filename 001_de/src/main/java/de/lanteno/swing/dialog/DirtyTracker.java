package de.lanteno.swing.dialog;

/**
 * Button states of an editing dialog: Apply is enabled while there are unsaved changes.
 */
public class DirtyTracker extends FixedButtonEnablement {

    public DirtyTracker() {
    }

    public DirtyTracker(boolean okEnabled, boolean applyEnabled) {
        super(okEnabled, applyEnabled);
    }

    public void setDirty(boolean dirty) {
        setApplyEnabled(dirty);
    }
}
