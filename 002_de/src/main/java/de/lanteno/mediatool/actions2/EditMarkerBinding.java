package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * Injection binding whose implementation is supplied by EditMarkerAction.
 */
@ImplementedBy(EditMarkerAction.class)
public interface EditMarkerBinding extends PlayerAction {

}
