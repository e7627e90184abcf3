/*
 * Signs the user up for an edition trial on entry and picks the next state from the server's
 * answer. onEnter shows the busy view and builds an activation request from the dialog's name,
 * email and company. It then posts the request to the trial URL and handles the response through
 * SwingFutures.onEdt. A successful reply imports the returned trial key and moves to the activated
 * state. A refused trial, a connection error or another failure each lead to their own page.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.app.desktop.Application;
import de.lanteno.app.license.License;
import de.lanteno.app.license.LicenseService;
import de.lanteno.mediatool.ServerUrls;
import de.lanteno.media.components.net.ErrorReporter;
import de.lanteno.media.components.net.JsonClient;
import de.lanteno.state.StateContext;
import de.lanteno.state.Transition;
import de.lanteno.state.State;
import de.lanteno.swing.async.SwingFutures;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PremiumTrialSignupState<C extends LicenseDialog3<C>> extends State<C> {

	static final String simpleName = PremiumTrialSignupState.class.getSimpleName();
	private static final Logger log = LoggerFactory.getLogger(PremiumTrialSignupState.class);
	private final @Nonnull Supplier<License> licenseSupplier;
	private final @Nonnull Application requestFactory;
	private final @Nonnull String editionName;
	private final @Nonnull LicenseService licenseImporter;

	PremiumTrialSignupState(@Nonnull Supplier<License> licenseSupplier, @Nonnull String editionName, @Nonnull Application requestFactory, @Nonnull LicenseService licenseImporter) {
		super(simpleName);
		this.licenseSupplier = licenseSupplier;
		this.requestFactory = requestFactory;
		this.editionName = editionName;
		this.licenseImporter = licenseImporter;
	}

	@Override
	public void onEnter(StateContext<C> ctx, Transition<C> transition) {
		LicenseDialog3<C> controller = ctx.getController();
		controller.showBusy();
		
		// The final argument true is passed to createLicenseRequest for this trial signup request.
		LicenseActivationRequest payload = controller.createLicenseRequest(requestFactory.getProductId(), controller.getName(), controller.getEmail(), controller.getCompany(), editionName, true);

		License license = licenseSupplier.get();
		// The licensee and email of an existing license replace the typed values, but only when
		// they are non-empty.
		if (license != null) {
			if (!Strings.isNullOrEmpty(license.getLicensee())) {
				payload.setName(license.getLicensee());
			}
			if (!Strings.isNullOrEmpty(license.getEmail())) {
				payload.setEmail(license.getEmail());
			}
		}
		
		SwingFutures.onEdt(JsonClient.forUrl(ServerUrls.getInstance().getTrialUrl(), LicenseKeyResponse.class) //
				.post(payload)) //
				.thenAccept(r -> {
					LicenseKeyResponse response = r.getBody();
					if (response.isSuccess()) {
						log.debug("Premium signup successful {}", response);
						controller.trackEvent("Premium Trial Activated", "License Info", "Signed up for a Kyno Premium trial");
						// import new license and transition to thank you state
						try {
							licenseImporter.importTrialLicense(response.getLicenseKey());
							ctx.transitionTo(PremiumTrialActivatedState.simpleName);
						} catch (Exception e) {
							log.debug("Importing re-trial failed", e);
							ctx.transitionTo(PremiumTrialActivatedState.simpleName);
						}
					} else {
						// A reply without success means no trial is available, and it leads to
						// NoPremiumTrialPage instead of the error state.
						log.debug("Re-trial not available {}", response);
						ctx.transitionTo(NoPremiumTrialPage.NAME);
					}

				}) //
				.exceptionally(e -> {
					ErrorReporter.report(log, e);
					// Connection failures go to NoConnectionPage; every other exception goes to
					// the generic license error state. Returning null completes the chain.
					if (controller.isConnectionError(e)) {
						ctx.transitionTo(NoConnectionPage.NAME);
					} else {
						ctx.transitionTo(LicenseErrorState.stateName);
					}
					return null;
				});
	}

}
