/*
 * Binding interface whose default implementation is EditMarkerAction.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(EditMarkerAction.class)
public interface EditMarkerBinding extends PlayerAction {

}
