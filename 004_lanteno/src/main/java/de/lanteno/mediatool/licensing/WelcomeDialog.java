/*
 * Welcome and licensing dialog shown at startup when the license is missing, invalid or a running
 * trial. The constructor resolves the current license to a LicenseStatus and refuses to build the
 * dialog if that status is not displayable. It then installs copy and select-all key bindings and
 * registers every licensing state on the inherited state machine. Which state it starts in depends
 * on the status. requestReTrial is a shared helper that states call to ask the server for a fresh
 * trial and move to TrialActiveState on success.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.base.VersionInfo;
import de.lanteno.core.app.ActionRegistry;
import de.lanteno.core.license.LicenseService;
import de.lanteno.license.License;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.http.JsonRequests;
import de.lanteno.media.components.http.RequestErrors;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.mediatool.analytics.AnalyticsTracker;
import de.lanteno.mediatool.util.WindowIcons;
import de.lanteno.swing.FocusedComponentAction;
import de.lanteno.swing.GridLayouts;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.util.SwingFutures;
import de.lanteno.swing.util.UiScale;
import de.lanteno.ui.StateContext;
import de.lanteno.ui.actions.ActionMapBuilder;

import java.awt.Dialog;
import java.awt.Dimension;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WelcomeDialog extends LicenseDialog<WelcomeDialog> {

  private static final Logger LOG = LoggerFactory.getLogger(WelcomeDialog.class);

  @Nonnull
  private final ActionRegistry licenseService;

  @Nonnull
  private final LicenseService licenseStore3;

  @Nonnull
  private final DataStore stateStore;

  /**
   * Passed on to WelcomeMainState, TrialExpiredState and TrialSignupState2 rather than used here
   * directly.
   */
  @Nonnull
  private final String serialNumber;

  /**
   * Chooses which free-trial state the main page's trial button leads to; see the WelcomeMainState
   * registration.
   */
  private final boolean showTrialState;

  public WelcomeDialog(
      @Nonnull ActionRegistry licenseService
      , @Nonnull LicenseService licenseStore3
      , @Nonnull AnalyticsTracker
          analytics
      , @Nonnull DataStore stateStore
      , @Nonnull String serialNumber,
      boolean showTrialState
  ) {
    super(
        licenseService, licenseStore3, analytics,
        null
        , Resources.getString("WelcomeDialog.Title")
        , 260,
        Dialog.ModalityType.APPLICATION_MODAL,
        ButtonType.OK_BUTTON,
        ButtonType.CANCEL_BUTTON
    );

    // All fields are assigned before addStates runs at the end of the constructor, because the
    // state constructors read them.
    this.serialNumber = serialNumber;
    this.showTrialState = showTrialState;

    this.licenseService = licenseService;
    this.licenseStore3 = licenseStore3;
    this.stateStore = stateStore;

    WindowIcons.applyAppIcons(this);

    setMinimumSize(new Dimension(GridLayouts.width(11), UiScale.scale(400)));

    // The license is resolved once here; the same status drives both the display check and the
    // choice of start state.
    LicenseStatus license = resolveState(getCurrentLicense());

    // Callers are expected to check shouldShow first, since construction with a non-displayable
    // license throws IllegalStateException.
    if (!isDisplayable(license)) {
      throw new IllegalStateException("Shouldn't be displayed");
    }

    // Bound on the content pane for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the shortcuts reach
    // whichever child has focus. Each action gets several spellings of the target action name.
    ActionMapBuilder.create(((JComponent) getContentPane()), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        .put("Copy", new FocusedComponentAction(SwingResources.getString("Actions.Copy.Mnemonic"), true,
            new String[] {"copy-to-clipboard", "copy", "Copy"}))
        .put("SelectAll", new FocusedComponentAction(SwingResources.getString("Actions.SelectAll.Mnemonic"), false,
            new String[] {"select-all", "selectAll", "SelectAll"}))
        .install();
    addStates(this::getCurrentLicense, license);
  }

  /**
   * Static counterpart of the constructor's check, applying the same rule without building the
   * dialog.
   */
  public static boolean shouldShow(License state) {

    LicenseStatus license = resolveState(state);

    return isDisplayable(license);
  }

  /**
   * The dialog is displayable when the status is not active, or when it is TRIAL_ACTIVE. For
   * example, an expired trial (not active) shows the dialog, a running trial shows it, and any
   * other active status does not.
   */
  private static boolean isDisplayable(LicenseStatus license) {
    // never show the welcome dialog if the license is just valid
    return !license.isActive() || license == LicenseStatus.TRIAL_ACTIVE;
  }


  /**
   * Issues a GET to the license server URL with the app version, hardware id, model, hostname and
   * serial number as query parameters. When showDialogOnFailure is false, all failures stay silent
   * apart from logging.
   */
  static void requestReTrial(StateContext<WelcomeDialog> context, String hardwareId, String hardwareModel, String hostname, VersionInfo info,
      String serialNumber, LicenseService licenseStore, boolean showDialogOnFailure
  ) {
    SwingFutures.onEventThread(
        JsonRequests.get(ServiceUrls.getInstance().getLicenseServerUrl(), LicenseKeyResponse.class)
            .param("appVersion", info.getAppVersion())
            .param("hardwareId", hardwareId)
            .param("hardwareModel", hardwareModel)
            .param("hostname", hostname)
            .param("serialNumber", serialNumber)
            .send()
    )
        .thenAccept(result -> {
          LicenseKeyResponse licenseKeyResponse = result.getBody();

          // A non-success reply is only logged and leaves the current state unchanged.
          if (licenseKeyResponse.isSuccess()) {
            LOG.debug("Re-trial signup successful {}", licenseKeyResponse);

            context.getOwner().trackEvent(
                "Re-Trial Activated"
                , "Welcome Dialog"
                , "Automatically signed up for a new Kyno trial"
            );

            // An import failure is logged, and the transition to TrialActiveState still happens.
            try {
              licenseStore.importLicenseKey(licenseKeyResponse.getLicenseKey());
            } catch (Exception ex) {
              LOG.warn("Importing re-trial failed", ex);
            }

            context.transitionTo(TrialActiveState.NAME);
          } else {
            LOG.debug("Re-trial not available {}", licenseKeyResponse);
          }
        })
        .exceptionally(t -> {
          RequestErrors.log(LOG, t);
          // Both conditions must hold to switch to NoConnectionDialog; otherwise the error is
          // logged and the dialog stays where it is.
          if (showDialogOnFailure && context.getOwner().isRecoverable(t)) {
            context.transitionTo(NoConnectionDialog.NAME);
          }
          return null;
        })
    ;
  }

  /**
   * Maps the resolved status to the state the machine starts in. For example, TRIAL_EXPIRED starts
   * at TrialExpiredState and HARDWARE_ID_MISMATCH at HardwareIdMismatchDialog. Any status without
   * a case, such as an unlicensed one, falls to WelcomeMainState.
   */
  private void addStates(Supplier<License> licenseState, LicenseStatus state) {


    String originState;
    switch (state) {
      case TRIAL_ACTIVE:
        originState = TrialActiveState.NAME;
        break;
      case TRIAL_EXPIRED:
        originState = TrialExpiredState.NAME;
        break;
      case TRIAL_HARDWARE_ID_MISMATCH:
        originState = TrialHardwareIdMismatchState.NAME;
        break;
      case LICENSE_EXPIRED:
        originState = LicenseExpiredDialog.NAME;
        break;
      case LICENSE_INVALID_FOR_VERSION:
        originState = LicenseInvalidVersionDialog.NAME;
        break;
      case HARDWARE_ID_MISMATCH:
        originState = HardwareIdMismatchDialog.stateName;
        break;
      default:
        originState = WelcomeMainState.STATE_NAME;
    }

    // This name is given to the limit, form, error, offline, refresh, no-connection and input
    // states as their origin, so they lead back to the page the dialog opened on rather than
    // always to the main page.
    String originStateName = originState;

    // Prefix for the analytics labels, which become for example "Welcome Dialog - No Connection".
    String analyticsCategory = "Welcome Dialog - ";

    stateMachine.addState(new ActivationLimitReachedState(originStateName, analyticsCategory + "Activation Limit Reached"));

    stateMachine.addState(
        new AnonymousTrialSignupFormState(
            licenseState, stateStore, originStateName
        )
    );

    stateMachine.addState(
        new TrialSignupSubmitState(licenseService, licenseStore3)
    );

    stateMachine.addState(
        new LicenseErrorState(originStateName, analyticsCategory + "Error", Resources.getString("WelcomeDialog.Buttons.Quit"))
    );

    stateMachine.addState(
        new WelcomeActivatedState()
    );

    stateMachine.addState(
        new HardwareIdMismatchDialog(licenseState, stateStore)
    );

    stateMachine.addState(
        new OfflineActivationState(
            licenseStore3,
            stateStore,
            licenseState,
            originStateName,
            WelcomeActivatedState.stateName,
            analyticsCategory + "Legacy License Input"
        )
    );

    stateMachine.addState(
        new LicenseExpiredDialog(licenseState, stateStore)
    );

    stateMachine.addState(
        new LicenseInvalidVersionDialog(licenseState, stateStore)
    );

    stateMachine.addState(
        new LicenseReactivatedDialog(analyticsCategory + "License Activated")
    );

    stateMachine.addState(
        new LicenseRefreshUnchangedDialog(TrialLicenseCheckState.stateName, originStateName, analyticsCategory + "Refresh License - Unchanged")
    );

    // The last argument is the target of the main page's free-trial button. It is the anonymous
    // form when showTrialState is true, and the full TrialSignupState otherwise.
    stateMachine.addState(
        new WelcomeMainState(licenseState, stateStore, licenseService, licenseStore3, serialNumber
            , showTrialState ? AnonymousTrialSignupFormState.stateName : TrialSignupState.NAME)
    );

    stateMachine.addState(new NoConnectionDialog(originStateName, Resources.getString("WelcomeDialog.Buttons.Quit"), analyticsCategory + "No Connection"));

    stateMachine.addState(new LicenseServiceState(licenseService));

    stateMachine.addState(
        new TrialLicenseCheckState(
            LicenseReactivatedDialog.NAME, licenseState, analyticsCategory + "Refresh License"
        )
    );

    stateMachine.addState(
        new RegistrationFormState(licenseState, stateStore, originStateName, analyticsCategory + "License Email Input")
    );

    stateMachine.addState(
        new ActivationState(licenseService, licenseStore3, WelcomeActivatedState.stateName)
    );

    stateMachine.addState(
        new VerificationState(analyticsCategory + "Customer Verification")
    );

    stateMachine.addState(
        new SerialNumberSubmitState(licenseService, true)
    );

    stateMachine.addState(new SerialNumberState(licenseState, stateStore, originStateName, analyticsCategory + "License Serial Number Input"));

    stateMachine.addState(
        new TrialActiveState(licenseState)
    );

    stateMachine.addState(
        new TrialExpiredState(licenseState, stateStore, licenseService, licenseStore3, serialNumber)
    );

    stateMachine.addState(
        new TrialHardwareIdMismatchState(licenseState, stateStore)
    );

    stateMachine.addState(
        new TrialSignupState(licenseState, stateStore, originStateName)
    );

    // Gets serialNumber in its hardwareId parameter; it is sent alongside the dialog's own
    // hardware details in the sign-up request.
    stateMachine.addState(
        new TrialSignupState2(licenseService, licenseStore3, serialNumber)
    );

    stateMachine.addState(new BrowseLinkState());

    // Started only after every state is registered, since the start and all transitions resolve
    // states by name.
    stateMachine.start(originStateName);

  }

}
