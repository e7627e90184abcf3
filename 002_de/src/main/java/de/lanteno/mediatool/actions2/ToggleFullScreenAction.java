/*
 * Empty player action interface whose annotation binds ToggleFullScreenActionImpl as its default
 * implementation.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(ToggleFullScreenActionImpl.class)
public interface ToggleFullScreenAction extends PlayerAction {

	
}
