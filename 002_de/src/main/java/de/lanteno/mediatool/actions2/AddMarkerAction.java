/*
 * Empty player action interface whose annotation binds AddMarkerActionImpl as its default
 * implementation.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(AddMarkerActionImpl.class)
public interface AddMarkerAction extends PlayerAction {

}
