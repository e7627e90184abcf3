/*
 * Error page for a failed subscription refresh; it passes its headline, lead and message with a
 * fixed resource key to the shared license error state.
 */
package de.lanteno.mediatool.licensing;

public class SubscriptionRefreshFailedState<C extends LicenseDialog<C>> extends AbstractLicenseErrorState<C> {

    static String NAME = AbstractLicenseErrorState.class.getSimpleName();

    SubscriptionRefreshFailedState(
            final String headline,
            final String lead,
            final String message) {
        super(NAME, headline, lead, "LicenseDialog.SubscriptionRefreshFailedState", message);
    }

}
