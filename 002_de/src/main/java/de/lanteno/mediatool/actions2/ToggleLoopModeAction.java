package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * Interface used as the lookup key for loop toggling; bound to ToggleLoopModeActionImpl.
 */
@ImplementedBy(ToggleLoopModeActionImpl.class)
public interface ToggleLoopModeAction extends PlayerAction {

}
