package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Panels;
import de.lanteno.mediatool.Resources;
import de.lanteno.state.DialogState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import javax.swing.JPanel;

/**
 * Closable confirmation step: it only sets the continue text and shows a fixed headline and text.
 */
public class WelcomeReactivatedDialog extends DialogState<WelcomeDialog> {

    static final String simpleName = WelcomeReactivatedDialog.class.getSimpleName();

    /**
     * The argument is used only as the state description.
     */
    WelcomeReactivatedDialog(String licenseReactivated) {
        super(simpleName, licenseReactivated);
        setCloseable(true);
    }

    @Override
    public void enter(
            StateMachine<WelcomeDialog> controller,
            State<WelcomeDialog> previousState
    ) {
        controller.getComponent().setContinueText(Resources.getText("WelcomeDialog.Buttons.ContinueUsing"));
    }

    @Override
    public boolean buildView(
            StateMachine<WelcomeDialog> controller
    ) {
        JPanel panel = controller.getComponent().getPanel();

        Panels.Headline.show(
                panel,
                Resources.getText("WelcomeDialog.LicenseReactivated.Headline"),
                Resources.getText("WelcomeDialog.LicenseReactivated.Text")
        );

        return true;
    }

}
