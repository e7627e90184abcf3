/*
 * Terminal page telling the user that no premium trial can be started. TrialSignupState moves here
 * when the signup reply is unsuccessful. The OK key leads to the state name passed to the
 * constructor. Entry records a screen view, and each repaint fills the dialog's content panel with
 * a headline and an explanatory text.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.AnalyticsDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.swing.SwingResources;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import javax.annotation.Nonnull;

class NoTrialAvailableState<T extends LicenseDialog<T>> extends DefaultState<T> {

    static final String stateName = NoTrialAvailableState.class.getSimpleName();

    NoTrialAvailableState(@Nonnull String nextState, String titleTag) {
        super(stateName, titleTag);
        setTerminal(true);
        addTransition(AnalyticsDialog.okKey, nextState);
    }

    @Override
    public void onEnter(StateMachine<T> stateMachine, State<T> previousState) {
        // The screen is tracked under the localized OK label text, not under the state name.
        stateMachine.getComponent().trackScreen(SwingResources.getText("Actions.OK"));
    }

    @Override
    public boolean needsRepaint(StateMachine<T> stateMachine) {
        LinkPanels.addDescription(
                stateMachine.getComponent().prepareContent(),
                Resources.getText("LicenseDialog.NoPremiumTrialAvailableState.Headline"),
                Resources.getText("LicenseDialog.NoPremiumTrialAvailableState.Text"));
        return true;
    }
}
