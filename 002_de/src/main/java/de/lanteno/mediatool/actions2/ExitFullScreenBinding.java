package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * Injection binding whose implementation is supplied by ExitFullScreenAction.
 */
@ImplementedBy(ExitFullScreenAction.class)
public interface ExitFullScreenBinding extends PlayerAction {

}
