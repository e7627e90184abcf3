/*
 * Empty player action interface whose annotation binds SetOutPointActionImpl as its default
 * implementation.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(SetOutPointActionImpl.class)
public interface SetOutPointAction extends PlayerAction {

}
