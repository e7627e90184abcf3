package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * Injection binding whose implementation is supplied by Jump5SecBackwardAction.
 */
@ImplementedBy(Jump5SecBackwardAction.class)
public interface Jump5SecBackwardBinding extends PlayerAction {

}
