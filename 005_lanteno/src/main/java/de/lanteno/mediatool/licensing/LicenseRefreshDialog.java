/*
 * State whose texts report an unchanged license refresh and name the serial number still in place.
 * enter sets up retry, cancel and register-new buttons, and takes the response from the previous
 * state when that state is a LicenseResponseHolder. buildView chooses the message according to
 * whether that response carries a serial number.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.mediatool.Panels;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.Transition;
import de.lanteno.state.DialogState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import javax.swing.JPanel;

class LicenseRefreshDialog<T extends LicenseDialog3<T>> extends DialogState<T> {

    static String simpleName = LicenseRefreshDialog.class.getSimpleName();

    private LicenseKeyResponse response;

    LicenseRefreshDialog(String nextStep, String secondaryStep, String description) {
        super(simpleName, description);
        // NEXT and SECONDARY lead wherever the creator specifies. PRIMARY always goes to serial
        // number entry.
        addTransition(Transition.NEXT, nextStep);
        addTransition(LicenseDialog3.SECONDARY_ACTION, secondaryStep);
        addTransition(LicenseDialog3.PRIMARY_ACTION, SerialNumberState.NAME);
    }

    @Override
    public void enter(
            StateMachine<T> controller,
            State<T> previousState
    ) {
        LicenseDialog3<T> dialog3 = controller.getComponent();
        
        dialog3.setPrimaryEnabled(false);
        dialog3.setRetryText(Resources.getText("LicenseDialog.Buttons.TryAgain"));
        dialog3.addRetryButton();
        dialog3.setCancelText(Resources.getText("Actions.Cancel"));
        dialog3.setSecondaryText(Resources.formatText(
                "Actions.Ellipsify", Resources.getText("LicenseDialog.Buttons.RegisterNew"))
        );
        dialog3.showButtons();

        // Otherwise response keeps the value it already had, and that is what buildView reads.
        if(previousState instanceof LicenseResponseHolder) {
            response = ((LicenseResponseHolder)previousState).getResponse();
        }

    }

    @Override
    public boolean buildView(
            StateMachine<T> controller
    ) {
        LicenseDialog3<T> dialog3 = controller.getComponent();
        JPanel panel = dialog3.getPanel();

        // A null or empty serial number selects the text without one; otherwise the serial number
        // is formatted into the message.
        Panels.Headline.show(
                panel,
                Resources.getText("LicenseDialog.LicenseRefreshUnchanged.Headline"),
                Strings.isNullOrEmpty(response.getSerialNumber()) ?
                        Resources.getText("LicenseDialog.LicenseRefreshUnchanged.TextNoSerial") :
                        Resources.formatText("LicenseDialog.LicenseRefreshUnchanged.Text", response.getSerialNumber())
        );
        return true;
    }
}
