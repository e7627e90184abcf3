package de.lanteno.mediatool.licensing;

import de.lanteno.base.CacheRecord;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.core.license.LicenseService;
import de.lanteno.media.components.http.HttpSupport;
import de.lanteno.media.components.http.JsonRequest;
import de.lanteno.media.components.token.TokenProvider;
import de.lanteno.mediatool.ServerUrls;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;
import de.lanteno.swing.util.BackgroundTasks;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * License is contained in token. Request license from activation server and then store the response.
 *
 * @param <C> Container/Dialog class.
 */
class TokenActivationState<C extends LicenseDialog3<C>> extends DefaultState<C> {

   final static String stateName = TokenActivationState.class.getSimpleName();
   private static final Logger logger = LoggerFactory.getLogger(TokenActivationState.class);
   @Nonnull
   private final TokenProvider tokenProvider;
   @Nonnull
   private final LicenseService licenseStore;
   @Nonnull
   private final String successStateName;
   @Nonnull
   private final SwingApplication licenseService;
   /**
    * Last unsuccessful response, kept for WelcomeStep to read. It is null until such a response
    * arrives.
    */
   private LicenseKeyResponse response;

   TokenActivationState(@Nonnull TokenProvider tokenProvider,
                        @Nonnull LicenseService licenseStore,
                        @Nonnull String successStateName,
                        @Nonnull SwingApplication licenseService) {
      super(stateName);
      this.tokenProvider = tokenProvider;
      this.licenseStore = licenseStore;
      this.successStateName = successStateName;
      this.licenseService = licenseService;
   }

   @Override
   public void enter(final StateMachine<C> context, State<C> previous) {
      final C dialog = context.getComponent();
      dialog.showBusy();

      // The token lookup and the server request run as a background task.
      BackgroundTasks.supplyAsync(() -> {
         // A missing token raises LicenseException, which the exceptionally branch routes to
         // JellyfishNotFoundPage.
         String code = tokenProvider.getToken()
               .orElseThrow(() -> new LicenseException("No token found"));

         LicenseActivationRequest request = dialog.buildActivationRequest(
               licenseService.getVersion(),
               context.getComponent().getEmail(),
               context.getComponent().getFirstName(),
               context.getComponent().getLastName(),
               code,
               true);

         // An empty array means no extra request headers are added.
         return HttpSupport.withHeaders(new CacheRecord[0])
               .apply(JsonRequest.to(ServerUrls.getInstance().getLicenseUrl(), LicenseKeyResponse.class)
                     .post(request));
      })
            .thenAccept(t1 -> {
               LicenseKeyResponse response = t1.getResult();
               if (response.isSuccess()) {
                  logger.debug("License activation successful {}", response);

                  try {
                     licenseStore.storeLicense(response.getLicenseKey());
                  }
                  catch (Exception e) {
                     context.goTo(LicenseErrorState.stateName);
                  }

                  dialog.trackEvent(AnalyticsEvents.ACTIVATION_SUCCEEDED, AnalyticsEvents.CATEGORY_WELCOME_DIALOG, AnalyticsEvents.SERIAL_ACTIVATION_SUCCEEDED);

                  context.goTo(this.successStateName);
               }
               else if (response.getErrorStatus() == LicenseActivationErrorStatus.ACTIVATION_LIMIT_REACHED) {
                  logger.debug("Activation limit reached {}", response);
                  context.goTo(ActivationLimitReachedState.stateName);
               }
               else {
                  logger.debug("License activation error {}", response);
                  this.response = response;
                  context.goTo(WelcomeStep.STEP_NAME);
               }
            })
            .exceptionally(e -> {
                              // The exception may arrive wrapped by the async stage, so its cause
                              // is checked as well.
                              if (e instanceof LicenseException || e.getCause() instanceof LicenseException) {
                                 logger.warn("Jellyfish token not found: {}", e.getMessage());
                                 context.goTo(JellyfishNotFoundPage.name);
                              }
                              else {
                                 HttpSupport.logError(logger, e);
                                 if (dialog.isStatusBlocking(e)) {
                                    context.goTo(NoConnectionPage.NAME);
                                 }
                                 else {
                                    context.goTo(LicenseErrorState.stateName);
                                 }
                              }
                              // exceptionally must return a value, and null completes the chain
                              // normally.
                              return null;
                           }
            );
   }

   public LicenseKeyResponse getResponse() {
      return this.response;
   }
}
