/*
 * Player-aware interface whose annotation binds ToggleMarkerActionImpl, from the controls package,
 * as its default implementation.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mediatool.controls.PlayerAware;
import de.lanteno.mediatool.controls.ToggleMarkerActionImpl;
import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(ToggleMarkerActionImpl.class)
public interface ToggleMarkerAction extends PlayerAware {

}
