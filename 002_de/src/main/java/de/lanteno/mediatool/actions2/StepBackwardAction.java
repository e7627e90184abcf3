package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * Interface used as the lookup key for stepping back; bound to StepBackwardActionImpl.
 */
@ImplementedBy(StepBackwardActionImpl.class)
public interface StepBackwardAction extends PlayerAction {

}
