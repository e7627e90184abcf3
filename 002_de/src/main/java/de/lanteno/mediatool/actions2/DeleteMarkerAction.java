package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

/**
 * The injector resolves this interface to DeleteMarkerActionImpl when the factory requests it.
 */
@DefaultImplementation(DeleteMarkerActionImpl.class)
public interface DeleteMarkerAction extends PlayerAction {
}
