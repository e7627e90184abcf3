package de.lanteno.mediatool.controls;

import de.lanteno.mixins.binding.DefaultImplementation;

/**
 * The injector resolves this interface to ClearSubclipActionImpl when the factory requests it.
 */
@DefaultImplementation(ClearSubclipActionImpl.class)
public interface ClearSubclipAction extends PlayerAware {
}
