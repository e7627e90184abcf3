package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * The injector resolves this interface to EditMarkerCompositeActionImpl when the factory requests
 * it.
 */
@ImplementedBy(EditMarkerCompositeActionImpl.class)
public interface EditMarkerCompositeAction extends CompositeAction {
}
