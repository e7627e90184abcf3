package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * The injector resolves this interface to DeleteMarkerActionImpl when the factory requests it.
 */
@ImplementedBy(DeleteMarkerActionImpl.class)
public interface DeleteMarkerAction extends PlayerAction {
}
