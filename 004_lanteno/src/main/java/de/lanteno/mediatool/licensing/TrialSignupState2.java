/*
 * Sends the trial sign-up form to the license server and routes the welcome dialog by the result.
 * On entry it copies the data from the preceding TrialSignupState into an activation request and
 * POSTs it as JSON while the dialog shows busy. A successful reply imports the returned license
 * key. A rejected reply is kept for getResponse, and the machine goes back to the form so it can
 * show the errors. Transport failures lead to a no-connection or an error state.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Preconditions;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.core.license.LicenseService;
import de.lanteno.media.components.http.JsonRequests;
import de.lanteno.media.components.http.RequestErrors;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.swing.util.SwingFutures;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrialSignupState2 extends DefaultState<WelcomeDialog>
    implements ExportOptions {

  static final String NAME = TrialSignupState2.class.getSimpleName();

  private static final Logger LOG = LoggerFactory.getLogger(TrialSignupState2.class);
  private final SwingApplication licenseService;
  private final LicenseService licenseStore;
  private final String hardwareId;
  /**
   * Holds the last rejected server reply; it stays null until a sign-up fails.
   */
  private LicenseKeyResponse response;


  TrialSignupState2(
      SwingApplication licenseService,
      LicenseService licenseStore,
      String hardwareId
  ) {
    super(NAME);

    this.licenseService = licenseService;
    this.licenseStore = licenseStore;
    this.hardwareId = hardwareId;
  }

  @Override
  public void onTransition(StateMachine<WelcomeDialog> context,
      State<WelcomeDialog> fState) {
    // Preconditions throws IllegalArgumentException if this state is entered from anywhere but the
    // form, because the cast below needs that form's data.
    Preconditions.checkArgument(fState instanceof TrialSignupState, "Previous state must be TrialSignupFormState");

    WelcomeDialog dialog = context.getOwner();

    // Busy is cleared again in both the success and the failure callback.
    dialog.showBusy();

    TrialSignupState trialForm = (TrialSignupState) fState;

    // Machine details come from the dialog, while the stored hardwareId field is passed as its own
    // argument alongside them.
    LicenseActivationRequest request =
        dialog.createActivationRequestWithEula(
        licenseService.getVersionInfo()
        , context.getOwner().getHardwareId()
        , context.getOwner().getHardwareModel()
        , context.getOwner().getHostname()
        , hardwareId
        , trialForm.isEulaAccepted());

    request.setEmail(trialForm.getEmail());
    request.setName(trialForm.getFullName());
    request.setCompanySize(trialForm.getCompanySize());
    request.setReferrer(trialForm.getReferrer());
    request.setSubscribeNewsletter(trialForm.isSubscribeNewsletter());

    SwingFutures.onEventThread(JsonRequests
        .post(ServiceUrls.getInstance().getLicenseServerUrl(), LicenseKeyResponse.class)
        .sendJson(request))
        .thenAccept(result -> {
          // The callback runs once the POST completes, so the busy indicator is cleared before any
          // transition.
          dialog.setBusy(false);

          LicenseKeyResponse licenseKeyResponse = result.getBody();

          if (licenseKeyResponse.isSuccess()) {
            LOG.debug("Trial signup successful {}", licenseKeyResponse);

            dialog.trackEvent(
                "Trial Signup"
                , "Welcome Dialog"
                , "Signed up for Kyno trial"
            );

            try {
              licenseStore.importLicenseKey(licenseKeyResponse.getLicenseKey());
            } catch (Exception e) {
              context.transitionTo(LicenseErrorState.stateName);
            }

            context.transitionTo(WelcomeActivatedState.stateName);
          } else {
            LOG.debug("Input error {}", licenseKeyResponse);
            // Stored before the transition so that the form state can read it through getResponse
            // when it is re-entered.
            response = licenseKeyResponse;
            context.transitionTo(TrialSignupState.NAME);
          }
        })
        .exceptionally(e -> {
          // Recoverable errors, as judged by the dialog, go to NoConnectionDialog; all other
          // errors go to LicenseErrorState.
          RequestErrors.log(LOG, e);
          dialog.setBusy(false);
          if (dialog.isRecoverable(e)) {
            context.transitionTo(NoConnectionDialog.NAME);
          } else {
            context.transitionTo(LicenseErrorState.stateName);
          }

          // Returning null completes the chained future normally once the error has been handled.
          return null;
        })
    ;
  }

  LicenseKeyResponse getResponse() {
    return response;
  }

  @Nonnull
  @Override
  public String getStateName() {
    return TrialSignupState.NAME;
  }

}
