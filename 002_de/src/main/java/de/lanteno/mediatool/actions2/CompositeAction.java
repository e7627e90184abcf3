/*
 * Player action that builds member actions through the application injector and later finds them
 * again by class.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.swing2.SwingApplication;

public interface CompositeAction extends PlayerAction {
	<T extends PlayerAction> T createAndRegister(
			Class<T> clazz, SwingApplication injector);
	
	<T extends PlayerAction> PlayerAction getRegistered(Class<T> clazz);

}
