/*
 * Empty composite action interface whose annotation binds ToggleLoopModeGroupActionImpl as its
 * default implementation.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(ToggleLoopModeGroupActionImpl.class)
public interface ToggleLoopModeGroupAction extends CompositeAction {

	
}
