/*
 * Sends the partner-code trial request and routes the dialog by the result. The request carries
 * the dialog's email and names, the key from the form state's data, and its EULA flag. It is
 * posted as JSON to the trial service URL, and the outcome is handled through SwingFutures.onEdt.
 * On success the state tracks an analytics event, stores the license key and goes to the activated
 * state. On rejected input it keeps the response and returns to the form state, which reads it
 * back through getResponse to show errors. A failed request leads to the no-connection page when
 * the dialog reports the error as status-blocking, and to the generic error state otherwise.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Preconditions;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.core.license.LicenseService;
import de.lanteno.media.components.http.HttpSupport;
import de.lanteno.media.components.http.JsonRequest;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;
import de.lanteno.swing.util.SwingFutures;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contacts activation server in order to activate a trial license via partner code.
 *
 * @see AnonymousTrialSignupFormState
 */
public class PartnerTrialSignupState extends DefaultState<WelcomeDialog> implements NamedState {

   final static String stateName = PartnerTrialSignupState.class.getSimpleName();
   private static final Logger logger = LoggerFactory.getLogger(PartnerTrialSignupState.class);
   private final SwingApplication licenseService;
   private final LicenseService licenseStore;
   /**
    * Set only when the server rejects the input. It keeps the last rejection until another one
    * replaces it and is not cleared on success.
    */
   private LicenseKeyResponse response;

   PartnerTrialSignupState(SwingApplication licenseService,
                           LicenseService licenseStore) {
      super(PartnerTrialSignupState.stateName);
      this.licenseService = licenseService;
      this.licenseStore = licenseStore;
   }

   @Override
   public void enter(final StateMachine<WelcomeDialog> context, State<WelcomeDialog> previous) {
      // Only AnonymousTrialSignupFormState may lead here. Any other previous state, or null,
      // throws IllegalArgumentException.
      Preconditions.checkArgument(previous instanceof AnonymousTrialSignupFormState, "Previous state must be AnonymousTrialSignupFormState");
      final WelcomeDialog dialog = context.getComponent();
      // The busy indicator stays on while the request runs. Both the result and the failure
      // callback switch it off.
      dialog.showBusy();

      AnonymousTrialSignupFormState formState = (AnonymousTrialSignupFormState) previous;
      // Email and names come from the dialog, the key from the form state's DialogState, and the
      // EULA flag from its checkbox.
      final LicenseActivationRequest request = dialog.buildRequest(
            licenseService.getVersion(),
            context.getComponent().getEmail(),
            context.getComponent().getFirstName(),
            context.getComponent().getLastName(),
            formState.getFormData().getKey(),
            formState.isEulaAccepted());

      SwingFutures.onEdt(JsonRequest.to(
            ServiceUrls.getInstance().trialUrl(), LicenseKeyResponse.class)
            .post(request))
            .thenAccept(t1 -> {
               dialog.setBusy(false);

               LicenseKeyResponse response = t1.getResult();
               if (response.isSuccess()) {
                  logger.debug("Partner trial signup successful {}", response);
                  // Tracked before the license is stored.
                  dialog.trackEvent(AnalyticsEvents.ACTION_DEMO_CODE_ACTIVATION, AnalyticsEvents.CATEGORY_WELCOME_DIALOG, AnalyticsEvents.DEMO_CODE_SIGNED_UP);

                  try {
                     licenseStore.storeLicense(response.getLicenseKey());
                  }
                  catch (Exception e) {
                     // Storing the license from the response may fail
                     context.goTo(LicenseErrorState.stateName);
                  }

                  context.goTo(LicenseActivatedState.stateName);
               }
               else {
                  logger.debug("Input error {}", response);
                  // Assigned before goTo, because the form state's enter calls getResponse on this
                  // state to show the errors.
                  this.response = response;
                  context.goTo(AnonymousTrialSignupFormState.stateName);
               }
            })
            .exceptionally(e -> {
                           // Logs the error, clears the busy indicator, picks the next page from
                           // isStatusBlocking, and returns null so the stage completes normally.
                           HttpSupport.logError(logger, e);
                           dialog.setBusy(false);
                           if (dialog.isStatusBlocking(e)) {
                              context.goTo(NoConnectionPage.NAME);
                           }
                           else {
                              context.goTo(LicenseErrorState.stateName);
                           }
                           return null;
                        }
            );
   }

   /**
    * Returns null until a request has been rejected.
    */
   LicenseKeyResponse getResponse() {
      return response;
   }

   @Override
   @Nonnull
   public String getStateName() {
      return AnonymousTrialSignupFormState.stateName;
   }
}
