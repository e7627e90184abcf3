/*
 * Menu action that opens the try-premium dialog. It is built by injection with the application,
 * license service and analytics tracker. Each invocation creates a new TryPremiumDialog parented
 * to the window the event came from, and displays it. The trial serial number is read from the
 * configuration value "de.lanteno.mediatool.trialSerialNumber".
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.core.license.LicenseService;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.analytics.AnalyticsTracker;
import de.lanteno.swing.WindowUtils;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

public class TryPremiumMenuAction extends BaseAction {

  private final SwingApplication licenseService;
  private final LicenseService licenseStore;
  /**
   * Despite its name, this field is the analytics tracker and is passed to the dialog as such.
   */
  private final AnalyticsTracker preferences;

  @Inject
  public TryPremiumMenuAction(
      SwingApplication licenseService
      , LicenseService licenseStore
      , AnalyticsTracker preferences
  ) {
    super(Resources.getString("Menues.Main.TryPremium"));
    this.licenseService = licenseService;
    this.licenseStore = licenseStore;
    this.preferences = preferences;
  }

  @Override
  public void actionPerformed(ActionEvent e) {

    // A fresh dialog per click, so each opening starts its state machine again at the main state.
    new TryPremiumDialog(
        WindowUtils.getWindow(e),
        licenseService,
        licenseStore,
        preferences,
        Resources.getConfigValue("de.lanteno.mediatool.trialSerialNumber")
    ).display();

  }
}
