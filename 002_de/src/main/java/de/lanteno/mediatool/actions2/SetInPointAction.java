/*
 * Empty player action interface whose annotation binds SetInPointActionImpl as its default
 * implementation.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(SetInPointActionImpl.class)
public interface SetInPointAction extends PlayerAction {

}
