package de.lanteno.mediatool.controls;

import de.lanteno.mixins.binding.DefaultImplementation;

/**
 * The injector resolves this interface to ClearMarkerActionImpl when the factory requests it.
 */
@DefaultImplementation(ClearMarkerActionImpl.class)
public interface ClearMarkerAction extends PlayerAware {
}
