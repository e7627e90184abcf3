package de.lanteno.mediatool.actions2;

import de.lanteno.inject.binding.ImplementedBy;

/**
 * Player action that injection binds to PreviousMarkerAction by default.
 */
@ImplementedBy(value = PreviousMarkerAction.class)
public interface BackwardJump extends PlayerAction {

}
