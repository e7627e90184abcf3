/*
 * Empty player action interface whose annotation binds ToggleLoopModeActionImpl as its default
 * implementation.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(ToggleLoopModeActionImpl.class)
public interface ToggleLoopModeAction extends PlayerAction {

}
