package de.lanteno.mediatool.controls;

import de.lanteno.mixins.binding.DefaultImplementation;

/**
 * DefaultImplementation points at ToggleFullScreenActionImpl.
 */
@DefaultImplementation(ToggleFullScreenActionImpl.class)
public interface ToggleFullScreenAction extends ComponentAwareAction {
}
