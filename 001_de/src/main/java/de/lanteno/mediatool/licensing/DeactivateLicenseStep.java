/*
 * Deactivates the current license on the server as one state of the license dialog's state
 * machine. On entry it disables the dialog buttons, captures the license and its stored string,
 * and resets the local store. It then posts the license uid and hardware id asynchronously. A
 * successful response moves to the deactivated step. A failed response or a failed request
 * re-activates the captured string and moves to the error state, or to the no-connection state for
 * errors the dialog classes as unexpected.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.license.License;
import de.lanteno.license.LicenseManager;
import de.lanteno.media.components.http.RestClient;
import de.lanteno.media.components.http.RestRequest;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import java.security.SignatureException;
import java.util.function.Supplier;

class DeactivateLicenseStep extends DefaultState<LicenseDialog2>
{
	/**
	 * Used as this state's name and as the transition target other states refer to.
	 */
	static final String NAME = DeactivateLicenseStep.class.getSimpleName();

	private final Supplier<License> licenseSupplier;

	private final LicenseManager licenseStore;

	DeactivateLicenseStep(Supplier<License> supplier, LicenseManager store)
	{
		super(NAME);
		this.licenseSupplier = supplier;
		this.licenseStore = store;
	}

	/**
	 * Returns true only when the supplier yields no license or one flagged trial or beta, logging
	 * a warning in that case; any other license yields false.
	 */
	@Override
	public boolean canEnter(StateMachine<LicenseDialog2> sm, State<LicenseDialog2> oldState)
	{
		License l = licenseSupplier.get();
		if(l == null || l.hasAnyFlag(LicenseType.TRIAL, LicenseType.BETA))
		{
			LicenseDialog2.LOG3.warn("No active perpetual or time-limited license found, this should not happen");
			return true;
		}
		return false;
	}

	@Override
	public void onEnter(StateMachine<LicenseDialog2> sm, State<LicenseDialog2> oldState)
	{
		LicenseDialog2 dialog = sm.getComponent();
		dialog.showDisabledButtons();

		// The license and its string are captured before the reset because the reset clears the
		// store, and the string is needed to re-activate on any later failure.
		License license = licenseSupplier.get();
		String key = licenseStore.getLicenseString();
		try
		{
			// If the reset throws, no request is sent and the machine goes straight to the error
			// state.
			licenseStore.reset();
		}
		catch (Exception ex2)
		{
			sm.transitionTo(LicenseErrorState.simpleName);
			return;
		}

		// The request runs asynchronously; the two callbacks below choose the next state from its
		// outcome.
		AsyncTasks.run(RestRequest
						.post(ServiceUrls.getInstance().licenseDeactivationUrl(), LicenseDeactivationResponse.class)
						.addParam("uid", license.getUid().toString())
						.addParam("hardwareId", dialog.getHardwareId())
						.build()

		).thenAccept(result ->
		{
			LicenseDeactivationResponse response = result.getValue();
			// A response reporting failure restores the previous key first; a SignatureException
			// while restoring is only logged, and the error state is entered either way.
			if (!response.isSuccess())
			{
				LicenseDialog2.LOG3.warn("License deactivation failed {}", response);
				try
				{
					licenseStore.activate(key);
				}
				catch (SignatureException ex1)
				{
					LicenseDialog2.LOG3.warn("Reactivating previous license failed", ex1);
				}
				sm.transitionTo(LicenseErrorState.simpleName);
			}
			else
			{
				LicenseDialog2.LOG3.debug("License deactivation successful {}", response);
				dialog.trackEvent("License Deactivation Succeeded",
						"License Info", "Kyno activation deactivated");
				sm.transitionTo(LicenseDeactivatedStep.NAME);
			}
		}).exceptionally(exception ->
		{
			// On a failed request the captured key is re-activated before isUnexpectedError picks
			// between the no-connection state and the error state.
			RestClient.logFailure(LicenseDialog2.LOG3, exception);
			try
			{
				licenseStore.activate(key);
			}
			catch (SignatureException ex1)
			{
				LicenseDialog2.LOG3.warn("Reactivating previous license failed", ex1);
			}
			if(dialog.isUnexpectedError(exception))
			{
				sm.transitionTo(NoConnectionDialog.TAG);
			}
			else
			{
				sm.transitionTo(LicenseErrorState.simpleName);
			}

			// The null return only satisfies the exceptionally callback's signature.
			return null;
		});
	}


}
