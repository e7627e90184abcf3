/*
 * Empty player action interface whose annotation binds StepBackwardActionImpl as its default
 * implementation.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(StepBackwardActionImpl.class)
public interface StepBackwardAction extends PlayerAction {

}
