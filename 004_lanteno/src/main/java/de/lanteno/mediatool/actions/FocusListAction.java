/*
 * Moves keyboard focus to the list by delegating to the injected BrowseViewPartState, under a
 * localized action name.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowseViewPartState;
import de.lanteno.ui.actions.BasicAction;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

public class FocusListAction extends BasicAction {
    private final BrowseViewPartState focusManager;

    @Inject
    public FocusListAction(BrowseViewPartState focusManager) {
        super(Resources.getString("View.Actions.Focus.List"));
        this.focusManager = focusManager;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The event is ignored; every invocation just calls focusList.
        this.focusManager.focusList();
    }
}
