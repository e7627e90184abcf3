package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * The injector resolves this interface to DeleteSubclipActionImpl when the factory requests it.
 */
@ImplementedBy(DeleteSubclipActionImpl.class)
public interface DeleteSubclipAction extends PlayerAction {
}
