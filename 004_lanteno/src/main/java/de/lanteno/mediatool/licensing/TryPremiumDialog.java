/*
 * Modal dialog that offers a premium trial, built as a state machine of license states on top of
 * LicenseDialog. The constructor passes the title, layout and OK/Cancel buttons to the base class.
 * It then registers every state and starts the machine at TryPremiumMainState. Confirming there
 * moves to the premium trial sign-up. Its outcomes lead to the activated, not-available,
 * no-connection or error states. Error-type states receive the main state's name as their origin.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.core.app.ActionRegistry;
import de.lanteno.core.license.LicenseService;
import de.lanteno.license.License;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.analytics.AnalyticsTracker;
import de.lanteno.swing.GridLayouts;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.util.UiScale;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TryPremiumDialog extends LicenseDialog<TryPremiumDialog> {

  @Nonnull
  private final ActionRegistry licenseService;

  @Nonnull
  private final LicenseService licenseStore2;

  /**
   * Serial number used for the premium trial request; it is taken from application configuration
   * by TryPremiumMenuAction.
   */
  @Nonnull
  private final String trialSerialNumber;

  public TryPremiumDialog(

      @Nullable Window parent,
      @Nonnull ActionRegistry licenseService
      , @Nonnull LicenseService licenseStore2
      , @Nonnull AnalyticsTracker
          analytics,
      @Nonnull String trialSerialNumber
  ) {
    super(
        licenseService
        , licenseStore2, analytics, parent,
        Resources.getString("LicenseDialog.Title")
        , 140,
        Dialog.ModalityType.APPLICATION_MODAL,
        ButtonType.OK_BUTTON,
        ButtonType.CANCEL_BUTTON
    );

    this.trialSerialNumber = trialSerialNumber;
    this.licenseService = licenseService;
    this.licenseStore2 = licenseStore2;
    // The minimum width is eleven grid columns, and the height is 400 scaled for the display's UI
    // scale.
    setMinimumSize(new Dimension(GridLayouts.width(11), UiScale.scale(400)));
    // The license is passed as a supplier, so the states read the current license whenever they
    // need it rather than a snapshot taken at construction.
    installStates(this::getCurrentLicense);
  }

  private void installStates(Supplier<License> licenseState) {
    // The entry state, also handed to the error, no-connection and no-trial states as their
    // origin.
    String originStateName = TryPremiumMainState.STATE_NAME;

    stateMachine.addState(new LicenseErrorState(originStateName, "Try Premium Dialog - Error", Resources.getString("Actions.Close")));

    stateMachine.addState(
        new TryPremiumMainState()
    );

    stateMachine.addState(new NoConnectionDialog(originStateName, Resources.getString("Actions.Close"), "Try Premium Dialog - No Connection"));

    stateMachine.addState(
        new NoPremiumTrialAvailableState(originStateName, "Try Premium Dialog - No Premium Trial Available")
    );

    stateMachine.addState(
        new PremiumTrialActivatedState("Try Premium Dialog - Premium Trial Activated")
    );

    stateMachine.addState(new LicenseServiceState(licenseService));

    stateMachine.addState(
        new PremiumTrialSignupState(
            licenseState, trialSerialNumber, licenseService, licenseStore2
        )
    );

    stateMachine.addState(new BrowseLinkState());

    // Started only after every state is registered, because transitions refer to states by name.
    stateMachine.start(originStateName);
  }

}
