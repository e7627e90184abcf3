/*
 * Pair of JavaFX observable booleans that BaseDialog binds to the enabled state of its OK and
 * Apply buttons. A value that was not supplied is created on first access as a property that
 * starts out false.
 */
package de.lanteno.swing.builder;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;

public class DialogEnablement {

  /**
   * Combines two enablements so that each button is enabled only while both sources enable it; the
   * combined values follow later changes in either source.
   */
  public static DialogEnablement and(DialogEnablement e1, DialogEnablement e2) {
    return new DialogEnablement(Bindings.and(e1.okEnabledProperty(), e2.okEnabledProperty()),
        Bindings.and(e1.applyEnabledProperty(), e2.applyEnabledProperty()));
  }

  private ObservableBooleanValue okEnabled;

  private ObservableBooleanValue applyEnabled;

  public DialogEnablement() {}

  protected DialogEnablement(ObservableBooleanValue okEnabled, ObservableBooleanValue applyEnabled) {
    this.okEnabled = okEnabled;
    this.applyEnabled = applyEnabled;
  }

  public boolean isOkEnabled() {
    return okEnabledProperty().getValue();
  }

  public ObservableBooleanValue okEnabledProperty() {
    // Because the lazy default is false, a plain DialogEnablement keeps the bound buttons disabled
    // until its property is set.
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
