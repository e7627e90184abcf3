/*
 * Focus traversal policy that makes the given component, which PlayerDialog passes as its video
 * renderer, the first focus target; all other traversal follows the default policy.
 */
package de.lanteno.mediatool.actions2;

import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;

@SuppressWarnings("serial")
class PlayerFocusPolicy extends DefaultFocusTraversalPolicy {
	
	final PlayerDialog dialog;
	
	final Component component;

	PlayerFocusPolicy(final PlayerDialog dialog, final Component component) {
		super();
		this.dialog = dialog;
		this.component = component;
	}

    @Override
    public Component getFirstComponent(final Container aContainer) {
        return component;
    }

}
