/*
 * Confirmation page shown after TrialSignupState has handled a successful signup, whether or not
 * the returned key could be stored. On entry it offers two choices, exit and close, and each
 * repaint shows the trial-activated headline and text. The OK key leads to LicenseActivatedState,
 * which cancels the dialog and asks the application to quit.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.AnalyticsDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import javax.annotation.Nonnull;

class TrialActivatedState<T extends LicenseDialog<T>> extends DefaultState<T> {

    static final String stateName = TrialActivatedState.class.getSimpleName();

    TrialActivatedState(@Nonnull String titleTag) {
        super(stateName, titleTag);

        addTransition(AnalyticsDialog.okKey, LicenseActivatedState.stateName);
    }

    @Override
    public void onEnter(StateMachine<T> stateMachine, State<T> previousState) {
        stateMachine.getComponent().showDualChoice(Resources.getText("Actions.ExitKyno"), Resources.getText("Actions.Close"));
    }

    @Override
    public boolean needsRepaint(StateMachine<T> stateMachine) {
        LinkPanels.addDescription(
                stateMachine.getComponent().prepareContent(),
                Resources.getText("LicenseDialog.PremiumTrialActivated.Headline"),
                Resources.getText("LicenseDialog.PremiumTrialActivated.Text"));
        return true;
    }
}
