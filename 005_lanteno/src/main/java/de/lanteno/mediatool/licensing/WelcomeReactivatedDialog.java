/*
 * Terminal welcome-dialog state confirming a reactivated license. Entering it reports a tracked
 * screen using the continue-using button text. needsRepaint fills freshly prepared content with
 * the reactivated headline and text, and returns true.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import javax.swing.JPanel;

public class WelcomeReactivatedDialog extends DefaultState<WelcomeDialog> {

    static final String simpleName = WelcomeReactivatedDialog.class.getSimpleName();

    WelcomeReactivatedDialog(String licenseReactivated) {
        super(simpleName, licenseReactivated);
        // Marked terminal; the expired and invalid-version states register this state as a step
        // when they are entered first.
        setTerminal(true);
    }

    @Override
    public void onEnter(
            StateMachine<WelcomeDialog> controller,
            State<WelcomeDialog> previousState
    ) {
        controller.getComponent().trackScreen(Resources.getText("WelcomeDialog.Buttons.ContinueUsing"));
    }

    @Override
    public boolean needsRepaint(
            StateMachine<WelcomeDialog> controller
    ) {
        JPanel panel = controller.getComponent().prepareContent();

        LinkPanels.addDescription(
                panel,
                Resources.getText("WelcomeDialog.LicenseReactivated.Headline"),
                Resources.getText("WelcomeDialog.LicenseReactivated.Text")
        );

        return true;
    }

}
