package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * Injection binding whose implementation is supplied by PlayIn2OutAction.
 */
@ImplementedBy(PlayIn2OutAction.class)
public interface PlayIn2OutBinding extends PlayerAction {

}
