package de.lanteno.swing;

import javax.swing.JMenuItem;

/**
 * A {@link ActionMenuItem} is a compound of a {@link JMenuItem} and an
 * {@link javax.swing.Action}.
 * <p>
 * {@link ActionMenuItem}s should not be used independently but only in the
 * context of a {@link ActionMenu}.
 */
public class ActionMenuItem extends JMenuItem {

	@Override
	public String getText() {
		if (getAction() != null){
			// "Name" is the value of Action.NAME, so the text follows the action on every call.
			return (String) getAction().getValue("Name");
		}

		return super.getText();
	}

	@Override
	public boolean isEnabled() {
		// While an action is set, its state wins over setEnabled.
		if (getAction() != null)
			return getAction().isEnabled();

		return super.isEnabled();
	}

}
