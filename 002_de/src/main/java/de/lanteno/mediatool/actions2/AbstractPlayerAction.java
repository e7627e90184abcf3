/*
 * Base for player actions that hold a PlayerController. The controller is set and read through the
 * interface methods, and the action counts as enabled only while a controller is set.
 */
package de.lanteno.mediatool.actions2;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractPlayerAction
		extends AbstractAction
		implements PlayerAction {

	/**
	 * Logs under the factory's class name, not under the concrete action's.
	 */
	protected Logger log = LoggerFactory.getLogger(PlayerActionFactory.class);
	protected PlayerController player;

	@Override
	public void setController(PlayerController player) {
		this.player = player;
	}

	@Override
	public PlayerController getController() {
		return player;
	}

	@Override
	public boolean isEnabled() {
		// Ignores any flag set through setEnabled, because enablement comes only from whether a
		// controller is present.
		return player != null;
	}

}
