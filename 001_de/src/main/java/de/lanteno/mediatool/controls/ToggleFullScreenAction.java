package de.lanteno.mediatool.controls;

import de.lanteno.mixins.Binding2;

/**
 * Binding2 points at ToggleFullScreenActionImpl.
 */
@Binding2(ToggleFullScreenActionImpl.class)
public interface ToggleFullScreenAction extends ComponentAwareAction {
}
