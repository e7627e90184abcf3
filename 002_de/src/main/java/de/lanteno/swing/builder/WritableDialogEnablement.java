/*
 * DialogEnablement whose OK and Apply states can be set directly, so code can switch the bound
 * buttons on and off.
 */
package de.lanteno.swing.builder;

import javafx.beans.property.BooleanProperty;

public class WritableDialogEnablement extends DialogEnablement {

  public WritableDialogEnablement() {
    super();
  }

  /**
   * Reading the properties first creates the lazy SimpleBooleanProperty values; they are then set
   * to the given values.
   */
  public WritableDialogEnablement(boolean okEnabled, boolean applyEnabled) {
    setOkEnabled(okEnabled);
    setApplyEnabled(applyEnabled);
  }

  public void setOkEnabled(boolean okEnabled) {
    // The lazily created SimpleBooleanProperty values pass this check. Any other
    // ObservableBooleanValue counts as read-only here, and the call throws.
    if (okEnabledProperty() instanceof BooleanProperty) {
      ((BooleanProperty)okEnabledProperty()).set(okEnabled);
    } else {
      throw new UnsupportedOperationException("Cannot set value on an observable");
    }
  }

  public void setApplyEnabled(boolean applyEnabled) {
    if (applyEnabledProperty() instanceof BooleanProperty) {
      ((BooleanProperty)applyEnabledProperty()).set(applyEnabled);
    } else {
      throw new UnsupportedOperationException("Cannot set value on an observable");
    }
  }
}
