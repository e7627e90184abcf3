package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * The injector resolves this interface to DeleteAllMarkersActionImpl when the factory requests it.
 */
@ImplementedBy(DeleteAllMarkersActionImpl.class)
public interface DeleteAllMarkersAction extends PlayerAction {
}
