package de.lanteno.mediatool.controls;

import de.lanteno.mixins.binding.DefaultImplementation;

/**
 * DefaultImplementation points at ExitFullScreenActionImpl.
 */
@DefaultImplementation(ExitFullScreenActionImpl.class)
public interface ExitFullScreenAction extends ComponentAwareAction {
}
