/*
 * Terminal state of the welcome dialog that confirms the dialog as soon as it is entered.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

public class WelcomeActivatedState extends DefaultState<WelcomeDialog> {
    static String stateName = WelcomeActivatedState.class.getSimpleName();

    WelcomeActivatedState() {
        super(stateName, "Welcome Dialog - Activated");

        setTerminal(true);
    }

    @Override
    public void onEnter(StateMachine<WelcomeDialog> context, State<WelcomeDialog> previous) {
        context.getComponent().confirm();
    }
}
