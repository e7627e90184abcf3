package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * Interface used as the lookup key for the loop group action; bound to
 * ToggleLoopModeGroupActionImpl.
 */
@ImplementedBy(ToggleLoopModeGroupActionImpl.class)
public interface ToggleLoopModeGroupAction extends CompositeAction {

	
}
