/*
 * Empty player action interface whose annotation binds StepForwardActionImpl as its default
 * implementation.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(StepForwardActionImpl.class)
public interface StepForwardAction extends PlayerAction {

}
