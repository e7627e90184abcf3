/*
 * Terminal dialog state that refreshes the application's licenses on entry and then tells the
 * dialog that the check is complete.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.statemachine.DialogState;
import de.lanteno.statemachine.StateContext;
import de.lanteno.statemachine.Transition;

class LicenseServiceCheckState<C extends LicenseDialog<C>> extends DialogState<C> {
	
	static final String stateName = LicenseServiceCheckState.class.getSimpleName();
	
	private final SwingApplication licenseService;
	
	LicenseServiceCheckState(SwingApplication licenseService) {
		
		super(stateName);
		this.licenseService = licenseService;
		setTerminal(true);
		
	}

	@Override
	public boolean onValidate(StateContext<C> c, Transition<C> transition) {
		
		C licenseDialog = c.getOwner();
		licenseDialog.hideSecondaryButton();
		licenseDialog.hideInfo();
		licenseDialog.disableNextButton();
		licenseDialog.disableBackButton();
		licenseDialog.disableSecondaryButton();
		return false;
		
	}

	@Override
	public void onEnter(StateContext<C> c, Transition<C> transition) {
		
		// The refresh runs before completeCheck, so the dialog is only told to finish after the
		// licenses were reloaded.
		licenseService.refreshLicenses();
		
		C a = c.getOwner();
		a.completeCheck();
		
	}
	
}
