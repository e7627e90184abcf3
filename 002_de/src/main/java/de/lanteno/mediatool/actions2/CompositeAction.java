package de.lanteno.mediatool.actions2;

import de.lanteno.swing2.BaseSwingApplication;

/**
 * An action built from member actions, each registered by class and fetched back by that same
 * class.
 */
public interface CompositeAction extends PlayerAction {
	<T extends PlayerAction> T createAndRegister(
			Class<T> clazz, BaseSwingApplication injector);
	
	<T extends PlayerAction> PlayerAction getRegistered(Class<T> clazz);

}
