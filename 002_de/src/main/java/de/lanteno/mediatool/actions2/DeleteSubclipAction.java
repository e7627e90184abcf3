package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

/**
 * The injector resolves this interface to DeleteSubclipActionImpl when the factory requests it.
 */
@DefaultImplementation(DeleteSubclipActionImpl.class)
public interface DeleteSubclipAction extends PlayerAction {
}
