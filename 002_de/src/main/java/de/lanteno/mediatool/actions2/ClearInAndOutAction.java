package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * The injector resolves this interface to ClearInAndOutActionImpl when the factory requests it.
 */
@ImplementedBy(ClearInAndOutActionImpl.class)
public interface ClearInAndOutAction extends PlayerAction {
}
