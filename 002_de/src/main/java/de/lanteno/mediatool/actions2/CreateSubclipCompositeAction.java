package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * The injector resolves this interface to CreateSubclipCompositeActionImpl when the factory
 * requests it.
 */
@ImplementedBy(CreateSubclipCompositeActionImpl.class)
public interface CreateSubclipCompositeAction extends CompositeAction {
}
