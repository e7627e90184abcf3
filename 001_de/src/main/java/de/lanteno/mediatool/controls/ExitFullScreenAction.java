package de.lanteno.mediatool.controls;

import de.lanteno.mixins.Binding2;

/**
 * Binding2 points at ExitFullScreenActionImpl.
 */
@Binding2(ExitFullScreenActionImpl.class)
public interface ExitFullScreenAction extends ComponentAwareAction {
}
