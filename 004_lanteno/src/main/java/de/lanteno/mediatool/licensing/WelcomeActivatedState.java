package de.lanteno.mediatool.licensing;

import de.lanteno.wizard.Action;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

/**
 * Final state of the welcome wizard: entering it closes the dialog through finish().
 */
public class WelcomeActivatedState extends State<WelcomeDialog> {
    static String stateName = WelcomeActivatedState.class.getSimpleName();

    WelcomeActivatedState() {
        super(stateName, "Welcome Dialog - Activated");

        setFinalState(true);
    }

    @Override
    public void onEnter(StateMachine<WelcomeDialog> context, Action<WelcomeDialog> action) {
        context.getComponent().finish();
    }
}
