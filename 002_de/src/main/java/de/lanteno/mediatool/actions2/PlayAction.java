/*
 * Empty player action interface whose annotation binds PlayActionImpl as its default
 * implementation.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(PlayActionImpl.class)
public interface PlayAction extends PlayerAction {

	
}
