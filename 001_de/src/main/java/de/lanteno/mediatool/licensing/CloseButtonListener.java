/*
 * Action bound to the info page's CloseDialog key binding; when fired it moves the given state
 * machine to the license-activated state, whatever the event holds.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.ui.StateMachine;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class CloseButtonListener extends BaseAction
{
    final StateMachine page;
    final InfoDialog owner;

    CloseButtonListener(final InfoDialog owner, final StateMachine page)
    {
        super();
        this.owner = owner;
        this.page = page;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.page.transitionTo(LicenseActivatedState.stateName);
    }
}
