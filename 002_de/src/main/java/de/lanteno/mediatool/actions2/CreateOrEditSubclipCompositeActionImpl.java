/*
 * Composite subclip action that creates a subclip when findSubclip returns null and otherwise
 * edits the one found. It passes the event to members registered under CreateSubclipAction2 and
 * EditSubclipBinding.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CreateOrEditSubclipCompositeActionImpl
		extends CompositePlayerAction
		implements CreateOrEditSubclipCompositeAction {

	public CreateOrEditSubclipCompositeActionImpl() {
		putValue(Action.NAME, Resources.getString("Player.Actions.CreateOrEditSubclip"));
		putValue(Action.SHORT_DESCRIPTION, Resources.getString("Player.Actions.CreateOrEditSubclip"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only one member runs per event; after a create, no edit follows here.
		if(player.findSubclip() == null) {
			getRegistered(CreateSubclipAction2.class).actionPerformed(e);
		}
		else {
			getRegistered(EditSubclipBinding.class).actionPerformed(e);
		}
	}
}
