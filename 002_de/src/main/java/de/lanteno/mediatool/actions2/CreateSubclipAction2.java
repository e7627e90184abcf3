package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * The injector resolves this interface to CreateSubclipAction, the class named in the annotation.
 */
@ImplementedBy(CreateSubclipAction.class)
public interface CreateSubclipAction2 extends PlayerAction {
}
