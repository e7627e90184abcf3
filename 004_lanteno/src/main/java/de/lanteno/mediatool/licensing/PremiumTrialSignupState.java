/*
 * On entry, builds an activation request with the EULA flag, fills in the name and email of any
 * current license and posts the request to the server URL. The reply goes through
 * SwingFutures.onEdt, and the callbacks then choose the next state. A successful reply imports the
 * returned trial key and goes to PremiumTrialActivatedState. An unsuccessful reply goes to
 * NoPremiumTrialAvailableState. A failed request goes to the no-connection dialog or the error
 * state, depending on isRecoverable.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.core.actions.ActionRegistry;
import de.lanteno.core.license.LicenseService;
import de.lanteno.license.License;
import de.lanteno.media.components.rest.ErrorLogging;
import de.lanteno.media.components.rest.RestClient;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.statemachine.DialogState;
import de.lanteno.statemachine.StateContext;
import de.lanteno.statemachine.Transition;
import de.lanteno.swing.async.SwingFutures;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requests a premium trial license from the activation service and imports it.
 */
class PremiumTrialSignupState<C extends LicenseDialog<C>> extends DialogState<C> {
	
	static final String stateName = PremiumTrialSignupState.class.getSimpleName();
	
	private static final Logger log = LoggerFactory.getLogger(PremiumTrialSignupState.class);
	
	@Nonnull
	private final Supplier<License> licenseSupplier;
	
	@Nonnull
	private final ActionRegistry productSource;
	
	@Nonnull
	private final String referrer;

	@Nonnull
	private final LicenseService licenseImporter;
	
	PremiumTrialSignupState(@Nonnull Supplier<License> licenseSupplier,
	        @Nonnull String referrer,
	        @Nonnull ActionRegistry productSource,
	        @Nonnull LicenseService licenseImporter) {
		
		super(stateName);
		
		this.licenseSupplier = licenseSupplier;
		this.productSource = productSource;
		this.referrer = referrer;
		this.licenseImporter = licenseImporter;
		
	}

	@Override
	public void onEnter(StateContext<C> c, Transition<C> transition) {

		C licenseDialog = c.getOwner();
		
		// All buttons are disabled before the request is sent; each target state then sets up its
		// own buttons.
		licenseDialog.disableAllButtons();
		
		LicenseActivationRequest request = licenseDialog.createActivationRequestWithEula(
				productSource.getProduct(),
				licenseDialog.getHardwareId(),
				licenseDialog.getHardwareModel(),
				licenseDialog.getHostname(),
				referrer,
				true);

		License currentLicense = licenseSupplier.get();
		
		// Name and email are copied only when non-empty, so a missing license or a blank value
		// leaves the request as the factory built it.
		if (currentLicense != null) {
			if (!Strings.isNullOrEmpty(currentLicense.getName())) {
				request.setName(currentLicense.getName());
			}
			if (!Strings.isNullOrEmpty(currentLicense.getEmail())) {
				request.setEmail(currentLicense.getEmail());
			}
		}

		SwingFutures.onEdt(RestClient.create(ServiceUrls.getInstance().getServerUrl(), LicenseKeyResponse.class)
				.post(request)).thenAccept(s -> {
			
			LicenseKeyResponse response = s.getBody();
			
			// A successful reply is tracked as an event before its key is imported.
			if (response.isSuccess()) {
				
				log.debug("Premium signup successful {}", response);
				
				licenseDialog.trackEvent(
						"Premium Trial Activated",
						"License Info",
						"Signed up for a Kyno Premium trial");

				// The activated state follows whether or not the import succeeds; an import
				// failure is only logged at debug level.
				try {
					licenseImporter.importTrialLicense(response.getLicenseKey());
					c.goTo(PremiumTrialActivatedState.stateName);
				} catch (Exception e) {
					log.debug("Importing re-trial failed", e);
					c.goTo(PremiumTrialActivatedState.stateName);
				}
				
			} else {
				
				log.debug("Re-trial not available {}", response);
				c.goTo(NoPremiumTrialAvailableState.stateName);
				
			}
			
		}).exceptionally(error -> {
			
			// Failures of the request or of the success callback land here; returning null
			// completes the chained future normally.
			ErrorLogging.log(log, error);
			
			// isRecoverable decides between the no-connection dialog and the generic error state.
			if (licenseDialog.isRecoverable(error)) {
				c.goTo(NoConnectionDialog.NAME);
			} else {
				c.goTo(LicenseErrorState.stateName);
			}
			
			return null;
			
		});
		
	}
	
}
