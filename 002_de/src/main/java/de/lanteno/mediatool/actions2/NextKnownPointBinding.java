package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * Injection binding whose implementation is supplied by NextKnownPointAction.
 */
@ImplementedBy(NextKnownPointAction.class)
public interface NextKnownPointBinding extends PlayerAction {

}
