/*
 * Wizard step that asks the owning licensing dialog to refresh the license, and holds the server
 * response that comes back. It applies only when the supplier returns no license or a trial
 * license. When run, it shows progress and, if the OEM id system property matches one value, first
 * gets a token from the token provider. If that token is absent, it routes to the subscription
 * refresh failure state. Otherwise it passes itself to the dialog's refreshLicense as the
 * LicenseResponseHolder, and the result arrives through setResponse.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.core.license.License;
import de.lanteno.media.components.auth.TokenProvider;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.wizard.ForwardingStep;
import de.lanteno.wizard.Step;
import de.lanteno.wizard.StepContext;

import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshLicenseStep<C extends LicenseDialog3<C>> extends ForwardingStep<C> implements LicenseResponseHolder {
    static final String CLASS_NAME = RefreshLicenseStep.class.getSimpleName();
    private static final Logger LOGGER = LoggerFactory.getLogger(RefreshLicenseStep.class);
    @Nonnull
    private final TokenProvider tokenProvider;
    @Nonnull
    private final String title;
    private final Supplier<License> licenseSupplier;
    /**
     * Stays null until the dialog calls setResponse after a refresh.
     */
    private LicenseKeyResponse response;

    RefreshLicenseStep(@Nonnull TokenProvider tokenProvider, @Nonnull String title, Supplier<License> licenseSupplier, @Nonnull String next) {
        super(CLASS_NAME, next);
        this.tokenProvider = tokenProvider;
        this.title = title;
        this.licenseSupplier = licenseSupplier;
    }

    @Override
    public boolean isApplicable(StepContext<C> context, Step<C> executedStep) {
        // The supplier is queried on every call, so the check sees the license current at that
        // moment rather than one captured at construction.
        License license = this.licenseSupplier.get();
        // Any non-trial license makes the step inapplicable; a null license or a trial one makes
        // it applicable and logs a warning.
        if (license != null && !license.isType(LicenseType.TRIAL)) {
            return false;
        } else {
            LOGGER.warn("No active perpetual or time-limited license found, this should not happen");
            return true;
        }
    }

    @Override
    public void execute(StepContext<C> context, Step<C> executedStep) {
        LicenseDialog3<C> dialog = context.getOwner();
        dialog.showProgress();
        String token = null;
        // For every other OEM id the token stays null and is passed to refreshLicense as null.
        if ("lumaforge".equalsIgnoreCase(System.getProperty("lanteno.oem.id"))) {
            Optional<String> tokenOptional = this.tokenProvider.getToken();
            if (!tokenOptional.isPresent()) {
                LOGGER.warn("No token found");
                context.goTo(SubscriptionRefreshFailedState.NAME);
                // Returning here means refreshLicense is never called without the token this OEM
                // requires.
                return;
            }

            token = (String)tokenOptional.get();
        }

        dialog.refreshLicense(this.title, LicenseRefreshDialog.simpleName, token, this, true);
    }

    @Override
    public LicenseKeyResponse getResponse() {
        return this.response;
    }

    @Override
    public void setResponse(LicenseKeyResponse response) {
        this.response = response;
    }
}
