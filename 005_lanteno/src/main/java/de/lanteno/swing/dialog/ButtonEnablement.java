/*
 * Holds two observable booleans that say whether a dialog's OK and Apply buttons may be enabled. A
 * missing one is created lazily as a writable property that starts at false, and and() combines
 * two instances into live bindings that follow their inputs.
 */
package de.lanteno.swing.dialog;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;

public class ButtonEnablement {

    private ObservableBooleanValue okEnabled;
    private ObservableBooleanValue applyEnabled;

    /**
     * Calling the getters on a and b creates their default properties if absent. Those are the
     * same objects that later setters write to, so the combined binding still follows them.
     */
    public static ButtonEnablement and(ButtonEnablement a, ButtonEnablement b) {
        return new ButtonEnablement(
                Bindings.and(a.okEnabledProperty(), b.okEnabledProperty()),
                Bindings.and(a.applyEnabledProperty(), b.applyEnabledProperty()));
    }

    public ButtonEnablement() {
        // empty
    }

    public ButtonEnablement(ObservableBooleanValue okEnabled, ObservableBooleanValue applyEnabled) {
        this.okEnabled = okEnabled;
        this.applyEnabled = applyEnabled;
    }

    public boolean isOkEnabled() {
        return okEnabledProperty().getValue();
    }

    public ObservableBooleanValue okEnabledProperty() {
        if (okEnabled == null) {
            okEnabled = new SimpleBooleanProperty(this, "okEnabled", false);
        }
        return okEnabled;
    }

    public boolean isApplyEnabled() {
        return applyEnabledProperty().getValue();
    }

    public ObservableBooleanValue applyEnabledProperty() {
        if (applyEnabled == null) {
            applyEnabled = new SimpleBooleanProperty(this, "applyEnabled", false);
        }
        return applyEnabled;
    }
}
