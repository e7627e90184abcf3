/*
 * Terminal state that ends the license dialog and asks the application to quit. canEnter resets
 * the dialog's primary state and secondary button, disables the next, previous and secondary
 * buttons, and then returns false. onEnter cancels the dialog and then calls requestQuit on the
 * injected application.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

class LicenseActivatedState<T extends LicenseDialog<T>> extends DefaultState<T> {

    static final String stateName = LicenseActivatedState.class.getSimpleName();

    private final SwingApplication licenseService;

    LicenseActivatedState(SwingApplication licenseService) {
        super(stateName);
        this.licenseService = licenseService;
        setTerminal(true);
    }

    @Override
    public boolean canEnter(StateMachine<T> fromBuyState, State<T> toRegistrationSuccessState) {
        // cleanup
        LicenseDialog<T> component = fromBuyState.getComponent();
        component.clearPrimaryState();
        component.clearSecondaryButton();
        component.disableNextButton();
        component.disablePreviousButton();
        component.disableSecondaryButton();

        return false;
    }


    @Override
    public void onEnter(StateMachine<T> stateMachine, State<T> previousState) {
        LicenseDialog<T> component = stateMachine.getComponent();
        component.cancel();

        // The dialog is cancelled first, so it is already closed when the application is asked to
        // quit.
        licenseService.requestQuit();
    }

}
