package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * The injector resolves this interface to CreateOrEditMarkerCompositeActionImpl when the factory
 * requests it.
 */
@ImplementedBy(CreateOrEditMarkerCompositeActionImpl.class)
public interface CreateOrEditMarkerCompositeAction extends CompositeAction {
}
