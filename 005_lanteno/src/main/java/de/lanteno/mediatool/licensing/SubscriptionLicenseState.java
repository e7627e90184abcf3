/*
 * Dialog state that refreshes a subscription license by handing the work to the dialog's
 * activateSubscription. On entry it clears the dialog message. For one OEM build, chosen by a
 * system property, it first fetches a stored token and goes to a not-found page when none exists.
 * The dialog receives the product id, the names of the failure and error states, and this object
 * as the response holder.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.license.License;
import de.lanteno.media.components.auth.TokenProvider;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes a subscription license.
 */
public class SubscriptionLicenseState<C extends LicenseDialog<C>> extends DefaultState<C> implements LicenseResponseHolder {

    static final String NAME = SubscriptionLicenseState.class.getSimpleName();
    private static final Logger LOG = LoggerFactory.getLogger(SubscriptionLicenseState.class);

    private final @Nonnull
    TokenProvider tokenStore;
    private final @Nonnull
    String productId;
    private final Supplier<License> licenseSupplier;

    /**
     * Filled through setResponse by whatever holds this state as its LicenseResponseHolder; it
     * stays null until then.
     */
    private LicenseKeyResponse keyResponse;

    SubscriptionLicenseState(
            final @Nonnull TokenProvider tokenStore,
            final @Nonnull String productId,
            final Supplier<License> licenseSupplier,
            final @Nonnull String errorState) {
        super(NAME, errorState);
        this.tokenStore = tokenStore;
        this.productId = productId;
        this.licenseSupplier = licenseSupplier;
    }

    @Override
    public boolean canEnter(StateMachine<C> context, State<C> previous) {
        final License license = licenseSupplier.get();

        if (license == null || !license.hasFlag(LicenseType.SUBSCRIPTION)) {
            LOG.warn("No subscription license found, this should not happen");
            return true;
        }
        return false;
    }

    @Override
    public void onEnter(final StateMachine<C> context, final State<C> previous) {
        final LicenseDialog<C> dialog = context.getComponent();
        dialog.clearMessage();

        String token = null;
        // this OEM build passes a stored token along
        if ("lumaforge".equalsIgnoreCase(System.getProperty("lanteno.oem.id"))) {
            Optional<String> optional = tokenStore.getToken();
            if (!optional.isPresent()) {
                LOG.warn("No token found");
                context.transitionTo(JellyfishNotFoundPage.name);
                // Returning here skips the activation call entirely once the state has moved on.
                return;
            }
            token = optional.get();
        }

        // Passing this as the LicenseResponseHolder lets the result land in keyResponse through
        // setResponse.
        dialog.activateSubscription(
                productId,
                SubscriptionRefreshFailedState.NAME,
                SubscriptionRefreshFailedState.NAME,
                LicenseErrorState.simpleName,
                token,
                this,
                true);
    }

    @Override
    public LicenseKeyResponse getResponse() {
        return keyResponse;
    }

    @Override
    public void setResponse(final LicenseKeyResponse response) {
        this.keyResponse = response;
    }
}
