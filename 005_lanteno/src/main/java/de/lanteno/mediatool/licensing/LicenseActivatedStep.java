/*
 * Dialog page shown once a license has been activated: on entry it relabels the two dialog
 * buttons, and when shown it puts a headline-and-text banner into the owner's message area. The
 * BACK button leads to LicenseInfoState, and the constructor's nextState names the page that
 * follows.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.DialogButtons;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.notification.Banners;
import de.lanteno.ui.DialogState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import javax.annotation.Nonnull;

public class LicenseActivatedStep<C extends LicenseDialogBase<C>> extends DialogState<C> {

    static final String STEP_NAME = LicenseActivatedStep.class.getSimpleName();

    /**
     * STEP_NAME is also this page's state name, so other pages reach it through
     * LicenseActivatedStep.STEP_NAME.
     */
    LicenseActivatedStep(@Nonnull String nextState) {
        super(STEP_NAME, nextState);
        addTransition(DialogButtons.BACK, LicenseInfoState.simpleName);
    }

    @Override
    public void onEnter(StateMachine<C> context, State<C> event) {
        context.getOwner().setButtonLabels(Resources.getMessage("Actions.ExitKyno"), Resources.getMessage("Actions.Close"));
    }

    @Override
    public boolean show(StateMachine<C> context) {
        Banners.show(context.getOwner().getMessageArea(),
                Resources.getMessage("LicenseDialog.LicenseActivated.Headline"),
                Resources.getMessage("LicenseDialog.LicenseActivated.Text"));
        return true;
    }

}
