package de.lanteno.mediatool.controls;

import de.lanteno.mixins.binding.DefaultImplementation;

/**
 * Interface used as the lookup key for marker toggling; bound to ToggleMarkerActionImpl.
 */
@DefaultImplementation(ToggleMarkerActionImpl.class)
public interface ToggleMarkerAction extends PlayerAware {

}
