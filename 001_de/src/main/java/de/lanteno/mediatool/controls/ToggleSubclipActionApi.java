/*
 * Empty player-aware interface whose annotation names ToggleSubclipAction as its default
 * implementation.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.mediatool.actions2.ToggleSubclipAction;
import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(ToggleSubclipAction.class)
public interface ToggleSubclipActionApi extends PlayerAware {

}
