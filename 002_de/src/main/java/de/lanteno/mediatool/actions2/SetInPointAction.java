package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * Interface used as the lookup key for setting the in point; bound to SetInPointActionImpl.
 */
@ImplementedBy(SetInPointActionImpl.class)
public interface SetInPointAction extends PlayerAction {

}
