package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * Interface used as the lookup key for setting the out point; bound to SetOutPointActionImpl.
 */
@ImplementedBy(SetOutPointActionImpl.class)
public interface SetOutPointAction extends PlayerAction {

}
