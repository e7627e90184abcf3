/*
 * Adds setters for the OK and Apply flags on top of ButtonEnablement. Its constructors never pass
 * observables upward, so values go into the lazily created writable properties.
 */
package de.lanteno.swing.dialog;

import javafx.beans.property.BooleanProperty;

public class ButtonStateSetter extends ButtonEnablement {

    public ButtonStateSetter() {
        // empty
    }

    public ButtonStateSetter(boolean enabled) {
        // Only OK is set here; Apply keeps its lazy default of false.
        setOkEnabled(enabled);
    }

    public ButtonStateSetter(boolean okEnabled, boolean applyEnabled) {
        setOkEnabled(okEnabled);
        setApplyEnabled(applyEnabled);
    }

    public void setOkEnabled(boolean okEnabled) {
        // Writes need a BooleanProperty; any other observable makes this method throw.
        if (okEnabledProperty() instanceof BooleanProperty) {
            ((BooleanProperty) okEnabledProperty()).set(okEnabled);
            return;
        }
        throw new UnsupportedOperationException("Cannot set value on an observable");
    }

    public void setApplyEnabled(boolean applyEnabled) {
        if (applyEnabledProperty() instanceof BooleanProperty) {
            ((BooleanProperty) applyEnabledProperty()).set(applyEnabled);
            return;
        }
        throw new UnsupportedOperationException("Cannot set value on an observable");
    }
}
