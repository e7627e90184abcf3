/*
 * Runs as a license dialog state whose entry first resets the dialog and then reloads license
 * data. beforeEnter clears the result, email, key, status and errors and returns false. onEnter
 * refreshes the license through the application before redrawing the view.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.state.StateContext;
import de.lanteno.state.Transition;
import de.lanteno.state.State;

class LicenseInfoState<C extends LicenseDialog3<C>> extends State<C> {
	
	static final String simpleName = LicenseInfoState.class.getSimpleName();

	private final SwingApplication licenseService;
	
	LicenseInfoState(SwingApplication licenseService) {
		super(simpleName);
		this.licenseService = licenseService;
		setRefreshOnEnter(true);
	}
	
	@Override
	public boolean beforeEnter(StateContext<C> ctx, Transition<C> transition) {
		LicenseDialog3<C> controller = ctx.getController();
		controller.clearResult();
		controller.clearEmail();
		controller.clearKey();
		controller.clearStatus();
		controller.clearErrors();
		return false;
	}

	@Override
	public void onEnter(StateContext<C> ctx, Transition<C> transition) {
		// The license is refreshed first so that refreshView shows the reloaded license rather
		// than the previous one.
		licenseService.refreshLicense();
		ctx.getController().refreshView();
	}
}
