/*
 * Keeps member actions keyed by the class they were requested under, so subclasses can pass
 * actionPerformed on to a looked-up member. Members created while a controller is already set get
 * it at once. Setting a controller later pushes it to every member.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.swing2.SwingApplication;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

abstract class CompositePlayerAction extends AbstractPlayerAction implements CompositeAction {

	/**
	 * Uses raw Class keys; registering the same class twice replaces the earlier member.
	 */
	private Map<Class, PlayerAction> actions = new HashMap<>();

	@Override
	public <T extends PlayerAction> T createAndRegister(Class<T> clazz, SwingApplication injector) {
		PlayerAction a = injector.getActionInstance(clazz);

		// if we already have a controller, we should assign it if the
		// registered actions.
		if(player != null) {
			a.setController(player);
		}

		actions.put(clazz, a);
		// The cast to T is unchecked; the value came from the injector for clazz.
		return (T) a;
	}

	@Override
	public <T extends PlayerAction> PlayerAction getRegistered(Class<T> clazz) {
		// Lookup is by exact key, so asking with a supertype or subtype of the registered class
		// throws.
		PlayerAction a = actions.get(clazz);
		if(a == null) {
			throw new IllegalArgumentException(MessageFormat.format(
					"Action of type {0} not registerd in CompositePlayerAction", clazz.getName()));
		}
		else {
			return a;
		}
	}

	@Override
	public void setController(PlayerController player) {
		// set controller for member actions.
		this.player = player;

		for(PlayerAction pa : actions.values()) {
			pa.setController(player);
		}
	}

}
