/*
 * Activates a license from a stored token. On entry it disables the dialog buttons. A background
 * task then reads the token, builds an activation request with the hardware ID and machine model,
 * and posts it to the license URL. On success the callback stores the key, tracks an event and
 * moves to the success state chosen by the caller. An activation-limit error leads to the limit
 * screen, and any other rejection keeps the response and goes to the welcome step. On an
 * exception, a missing token leads to the token-not-found page. Otherwise the dialog's
 * isUnexpectedError check chooses between the no-connection page and the generic error state.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.license.LicenseManager;
import de.lanteno.media.components.auth.TokenProvider;
import de.lanteno.media.components.http.RestClient;
import de.lanteno.media.components.http.RestRequest;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;
import de.lanteno.swing.async.AsyncTasks;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * License is contained in token. Request license from activation server and then store the response.
 *
 * @param <C> Container/Dialog class.
 */
class TokenActivationState<C extends LicenseDialog<C>> extends DefaultState<C> {

   final static String stateName = TokenActivationState.class.getSimpleName();
   private static final Logger logger = LoggerFactory.getLogger(TokenActivationState.class);
   @Nonnull
   private final TokenProvider tokenProvider;
   @Nonnull
   private final LicenseManager licenseStore;
   @Nonnull
   private final String successStateName;
   @Nonnull
   private final SwingApplication licenseService;
   /**
    * Set only for rejections other than the activation limit.
    */
   private LicenseKeyResponse response;

   TokenActivationState(@Nonnull TokenProvider tokenProvider,
                        @Nonnull LicenseManager licenseStore,
                        @Nonnull String successStateName,
                        @Nonnull SwingApplication licenseService) {
      super(stateName);
      this.tokenProvider = tokenProvider;
      this.licenseStore = licenseStore;
      this.successStateName = successStateName;
      this.licenseService = licenseService;
   }

   @Override
   public void onEnter(final StateMachine<C> context, State<C> previous) {
      final C dialog = context.getComponent();
      // The buttons are disabled before the background request starts.
      dialog.showDisabledButtons();

      AsyncTasks.runAsync(() -> {
         // With no token, a LicenseException is thrown inside the task and arrives in
         // exceptionally, either directly or as the cause of a wrapper. That is why both forms are
         // checked below.
         String code = tokenProvider.getToken()
               .orElseThrow(() -> new LicenseException("No token found"));

         LicenseActivationRequest request = dialog.createActivationRequest(
               licenseService.createWindow(),
               dialog.getHardwareId(),
               dialog.getMachineModel(),
               code,
               true);

         return RestClient.create()
               .execute(RestRequest.post(ServiceUrls.getInstance().licenseUrl(), LicenseKeyResponse.class)
                     .build(request));
      })
            .thenAccept(t1 -> {
               LicenseKeyResponse response = t1.getValue();
               if (response.isSuccess()) {
                  logger.debug("License activation successful {}", response);

                  try {
                     // If storing fails, the state moves to the error state and returns, so no
                     // analytics event is sent and the success state is not entered.
                     licenseStore.activate(response.getLicenseKey());
                  }
                  catch (Exception e) {
                     context.transitionTo(LicenseErrorState.simpleName);
                     return;
                  }

                  dialog.trackEvent(AnalyticsEvents.ACTIVATION_SUCCEEDED, AnalyticsEvents.CATEGORY_WELCOME_DIALOG, AnalyticsEvents.SERIAL_ACTIVATION_SUCCEEDED);

                  context.transitionTo(this.successStateName);
               }
               else if (response.getErrorStatus() == LicenseActivationErrorStatus.ACTIVATION_LIMIT_REACHED) {
                  logger.debug("Activation limit reached {}", response);
                  context.transitionTo(ActivationLimitReachedState.simpleName);
               }
               else {
                  logger.debug("License activation error {}", response);
                  // Assigned before the transition so that the next state can read it via
                  // getResponse.
                  this.response = response;
                  context.transitionTo(WelcomeStep.STEP_NAME);
               }
            })
            .exceptionally(e -> {
                              // The exception may be the LicenseException itself or wrap it as its
                              // cause, for example when the future wraps failures of the task.
                              if (e instanceof LicenseException || e.getCause() instanceof LicenseException) {
                                 logger.warn("Jellyfish token not found: {}", e.getMessage());
                                 context.transitionTo(JellyfishNotFoundPage.name);
                              }
                              else {
                                 RestClient.logFailure(logger, e);
                                 // Failures that are not token-related are logged, and
                                 // isUnexpectedError chooses the page.
                                 if (dialog.isUnexpectedError(e)) {
                                    context.transitionTo(NoConnectionDialog.TAG);
                                 }
                                 else {
                                    context.transitionTo(LicenseErrorState.simpleName);
                                 }
                              }
                              // Returning null completes the stage normally after the transition.
                              return null;
                           }
            );
   }

   /**
    * Returns null until the server rejects a request with an error other than the activation
    * limit.
    */
   public LicenseKeyResponse getResponse() {
      return this.response;
   }
}
