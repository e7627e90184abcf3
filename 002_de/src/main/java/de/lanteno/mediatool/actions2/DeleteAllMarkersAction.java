/*
 * Names DeleteAllMarkersActionImpl as the default implementation of this action type.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(DeleteAllMarkersActionImpl.class)
public interface DeleteAllMarkersAction extends PlayerAction {
}
