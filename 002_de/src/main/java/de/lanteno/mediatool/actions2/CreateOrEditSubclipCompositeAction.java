package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * The injector resolves this interface to CreateOrEditSubclipCompositeActionImpl when the factory
 * requests it.
 */
@ImplementedBy(CreateOrEditSubclipCompositeActionImpl.class)
public interface CreateOrEditSubclipCompositeAction extends CompositeAction {
}
