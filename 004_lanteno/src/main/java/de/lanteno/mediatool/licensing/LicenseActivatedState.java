/*
 * License dialog state shown after a successful activation: it relabels the buttons and shows a
 * short headline and text, and OK leads on to LicenseValidationState.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.DialogActions;
import de.lanteno.mediatool.Resources;
import de.lanteno.states.AbstractState;
import de.lanteno.states.State;
import de.lanteno.states.StateContext;
import de.lanteno.mediatool.util.LinkComponents;

import javax.annotation.Nonnull;

public class LicenseActivatedState<C extends LicenseDialog<C>> extends AbstractState<C> {
    static final String stateName = LicenseActivatedState.class.getSimpleName();

    LicenseActivatedState(
            @Nonnull String name
    ) {
        // The class-derived stateName is the key other states use in transitions; the caller's
        // descriptive name is passed as the second value.
        super(
                stateName,
                name
        );
        addTransition(DialogActions.OK, LicenseValidationState.stateName);
    }

    @Override
    public void enter(StateContext<C> context, State<C> sendingState) {
        // The primary button gets the exit action label and the secondary one the close label.
        context.getDialog().setButtonLabels(Resources.getString("Actions.ExitKyno"), Resources.getString("Actions.Close"));
    }

    @Override
    public boolean layoutPanel(StateContext<C> context) {
        LinkComponents.addSimpleDescription(
                context.getDialog().getContentPanel(),
                Resources.getString("LicenseDialog.LicenseActivated.Headline"),
                Resources.getString("LicenseDialog.LicenseActivated.Text")
        );
        return true;
    }
}
