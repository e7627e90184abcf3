package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * Interface used as the lookup key for marker toggling; bound to ToggleMarkerActionImpl.
 */
@ImplementedBy(ToggleMarkerActionImpl.class)
public interface ToggleMarkerAction extends PlayerAction {

}
