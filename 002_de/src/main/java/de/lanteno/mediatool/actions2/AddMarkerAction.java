package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * Interface used as the lookup key for adding markers; bound to AddMarkerActionImpl.
 */
@ImplementedBy(AddMarkerActionImpl.class)
public interface AddMarkerAction extends PlayerAction {

}
