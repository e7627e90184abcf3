package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * Interface used as the lookup key for full screen toggling; bound to ToggleFullScreenActionImpl.
 */
@ImplementedBy(ToggleFullScreenActionImpl.class)
public interface ToggleFullScreenAction extends PlayerAction {

	
}
