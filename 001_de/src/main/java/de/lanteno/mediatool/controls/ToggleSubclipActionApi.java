package de.lanteno.mediatool.controls;

import de.lanteno.mixins.binding.DefaultImplementation;

/**
 * Interface used as the lookup key for subclip toggling; bound to ToggleSubclipAction.
 */
@DefaultImplementation(ToggleSubclipAction.class)
public interface ToggleSubclipActionApi extends PlayerAware {

}
