package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * Interface used as the lookup key for stepping forward; bound to StepForwardActionImpl.
 */
@ImplementedBy(StepForwardActionImpl.class)
public interface StepForwardAction extends PlayerAction {

}
